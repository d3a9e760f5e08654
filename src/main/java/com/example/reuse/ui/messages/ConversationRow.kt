/*
 * Renders one conversation as a tappable glass panel row: an initials circle, three one-line texts
 * and the last update date. It only reads the Conversation it is given and reports taps through
 * onClick, leaving navigation to the caller.
 */
package com.example.reuse.ui.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.reuse.model.Conversation
import com.example.reuse.theme.ReUseFont
import com.example.reuse.theme.ReUseThemeTokens
import com.example.reuse.ui.components.AeroGlassPanel
import java.text.DateFormat

/** One conversation in the list: the other user, the listing, the last message and its date. */
@Composable
internal fun ConversationRow(conversation: Conversation, onClick: () -> Unit) {
    // clickable comes after the padding, so the outer 14dp and 5dp margins do not respond to taps.
    AeroGlassPanel(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 5.dp)
            .clickable(onClick = onClick),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(44.dp).background(ReUseThemeTokens.brandGradient, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // Shows the first two characters in upper case. "maria" shows "MA", a one-letter
                // name shows one letter, and an empty name shows nothing.
                Text(conversation.otherUserName.take(2).uppercase(), color = Color.White, style = ReUseFont.title(14f))
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // Only the last message line gets an ellipsis. The name and title are cut at one
                // line with the default clipping.
                Text(conversation.otherUserName, style = ReUseFont.title(15f), maxLines = 1)
                Text(conversation.listingTitle, color = ReUseThemeTokens.greenDark, style = ReUseFont.caption(12f), maxLines = 1)
                Text(
                    conversation.lastMessage,
                    color = ReUseThemeTokens.secondary,
                    style = ReUseFont.body(13f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Uses the short date style of the device's locale, with no time of day. A new
            // formatter is created on each recomposition.
            Text(
                DateFormat.getDateInstance(DateFormat.SHORT).format(conversation.updatedAt),
                color = ReUseThemeTokens.secondary,
                style = ReUseFont.caption(11f),
            )
        }
    }
}
