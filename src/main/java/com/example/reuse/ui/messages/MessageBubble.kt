/*
 * Draws one chat message as a bubble aligned by sender. For a price offer it adds the offer state,
 * with yes and no buttons for the seller. On each composition it looks up the conversation and its
 * listing in the shared store to decide who the seller is. Answers go back to the store through
 * respondToPriceOffer. The time formatter comes from the caller, so one instance serves all
 * bubbles.
 */
package com.example.reuse.ui.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.ChatMessage
import com.example.reuse.theme.ReUseFont
import com.example.reuse.theme.ReUseThemeTokens
import com.example.reuse.ui.LocalMarketplaceStore
import java.text.SimpleDateFormat
import java.util.UUID

/**
 * One chat message; own messages sit on the right. A price offer also shows its state: the seller
 * of the listing gets the prompt with yes/no until it is answered, everyone else the waiting note.
 */
@Composable
internal fun MessageBubble(message: ChatMessage, conversationId: UUID, timeFmt: SimpleDateFormat) {
    val store = LocalMarketplaceStore.current
    // Null when the conversation or its listing is missing from the store. The offer then falls
    // through to the waiting note, even for the seller.
    val listing = store.conversations.firstOrNull { it.id == conversationId }?.let { store.listing(it.listingId) }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (message.isFromMe) Arrangement.End else Arrangement.Start,
    ) {
        // Bubbles grow to at most 280dp and wrap longer text. Own messages get a translucent aqua
        // fill, others a near-opaque white.
        Column(
            Modifier
                .widthIn(max = 280.dp)
                .background(
                    if (message.isFromMe) ReUseThemeTokens.aqua.copy(alpha = 0.35f) else Color.White.copy(alpha = 0.85f),
                    RoundedCornerShape(16.dp),
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            Text(message.text, style = ReUseFont.body(15f))
            if (message.isPriceOffer) {
                // An answered offer shows only its result, on both sides. The buttons exist only
                // while offerResponse is null.
                when (message.offerResponse) {
                    ChatMessage.OfferResponse.Accepted ->
                        Text(LocalizationStore.t("messages.offer.accepted"), color = ReUseThemeTokens.greenDark, style = ReUseFont.caption(12f))
                    ChatMessage.OfferResponse.Rejected ->
                        Text(LocalizationStore.t("messages.offer.rejected"), color = ReUseThemeTokens.heart, style = ReUseFont.caption(12f))
                    null -> if (listing != null && store.isCurrentUserSeller(listing)) {
                        Text(LocalizationStore.t("messages.offer.prompt"), style = ReUseFont.caption(12f))
                        Row {
                            // true accepts and false rejects. The offer is identified by its
                            // message id within this conversation.
                            TextButton(onClick = { store.respondToPriceOffer(message.id, true, conversationId) }) {
                                Text(LocalizationStore.t("common.yes"))
                            }
                            TextButton(onClick = { store.respondToPriceOffer(message.id, false, conversationId) }) {
                                Text(LocalizationStore.t("common.no"))
                            }
                        }
                    } else {
                        Text(LocalizationStore.t("messages.offer.waiting"), color = ReUseThemeTokens.secondary, style = ReUseFont.caption(12f))
                    }
                }
            }
            // The caller's formatter decides the layout. From ChatDetailScreen that is hour and
            // minute only, with no date.
            Text(timeFmt.format(message.sentAt), color = ReUseThemeTokens.secondary, style = ReUseFont.caption(10f))
        }
    }
}
