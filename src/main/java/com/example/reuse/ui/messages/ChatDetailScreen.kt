/*
 * Shows one conversation from the marketplace store. It is looked up by id on every recomposition,
 * so new messages and deletions appear as the store changes. The top bar links to the listing and
 * offers rating and archiving, and the bottom row sends the draft through the store. Message rows
 * come from a remembered MessageItem and are keyed by message id. The list scrolls to the newest
 * message whenever the count changes. The rating sheet, listing detail and draft are local state
 * of this screen.
 */
package com.example.reuse.ui.messages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.ChatMessage
import com.example.reuse.model.Listing
import com.example.reuse.theme.ReUseFont
import com.example.reuse.theme.ReUseThemeTokens
import com.example.reuse.ui.LocalAuthSession
import com.example.reuse.ui.LocalMarketplaceStore
import com.example.reuse.ui.components.AeroBackground
import com.example.reuse.ui.components.AquaButton
import com.example.reuse.ui.listing.ListingDetailScreen
import com.example.reuse.ui.rating.RatingSheet
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

/**
 * One conversation: its messages, a field to write, the star to rate the other user and the bin that
 * archives the chat. With showListingLink the listing title opens the listing; the listing screen
 * itself opens its chat without it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatDetailScreen(conversationId: UUID, onBack: () -> Unit, showListingLink: Boolean = true) {
    val store = LocalMarketplaceStore.current
    val auth = LocalAuthSession.current
    LocalizationStore.language
    LocalizationStore.revision
    // The draft is kept in this composition only and is cleared after a send.
    var draft by remember { mutableStateOf("") }
    var openListing by remember { mutableStateOf<Listing?>(null) }
    var showRating by remember { mutableStateOf(false) }
    // Remembered, so one HH:mm formatter in the locale current at first composition serves every
    // bubble.
    val timeFmt = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    // A deleted (archived) conversation leaves the screen.
    val conversation = store.conversations.firstOrNull { it.id == conversationId } ?: run {
        // This branch also runs after the bin's deleteChat takes the conversation out of the
        // store. LaunchedEffect calls onBack once per conversationId, not on every recomposition,
        // and nothing is drawn in the meantime.
        LaunchedEffect(conversationId) { onBack() }
        return
    }
    openListing?.let {
        // The listing detail replaces the whole chat. The draft is remembered above this return,
        // so it survives a visit to the listing.
        ListingDetailScreen(it) { openListing = null }
        return
    }
    // Empty when nobody is signed in. It is compared case-insensitively with the other user's name
    // to hide the rating star in a chat with oneself.
    val me = auth.user?.username.orEmpty()

    Box(Modifier.fillMaxSize()) {
        AeroBackground()
        Column(Modifier.fillMaxSize().statusBarsPadding().imePadding()) {
            TopAppBar(
                title = {
                    Column {
                        Text(conversation.otherUserName, style = ReUseFont.title(16f))
                        // store.listing can return null, which leaves openListing null and makes
                        // the tap do nothing.
                        Text(
                            conversation.listingTitle,
                            color = ReUseThemeTokens.greenDark,
                            style = ReUseFont.caption(12f),
                            modifier = if (showListingLink) Modifier.clickable { openListing = store.listing(conversation.listingId) } else Modifier,
                        )
                    }
                },
                navigationIcon = { IconButton(onClick = onBack, Modifier.label("common.back"), content = MessagesScreenLambdas.backIconContent) },
                actions = {
                    if (auth.isLoggedIn && !conversation.otherUserName.equals(me, ignoreCase = true)) {
                        IconButton(onClick = { showRating = true }, Modifier.label("rating.title"), content = MessagesScreenLambdas.starIconContent)
                    }
                    IconButton(onClick = { store.deleteChat(conversationId) }, Modifier.label("common.delete"), content = MessagesScreenLambdas.deleteIconContent)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
            val messages = conversation.messages
            // Rebuilt only when the message list or the conversation changes. Recompositions
            // caused by typing reuse the same item content.
            val item = remember(messages, conversationId) { MessageItem(messages, conversationId, timeFmt) }
            val listState = rememberLazyListState()
            // Keyed on the count, so it jumps to the last message when one arrives and on first
            // show. It does not move when a message changes in place, such as an answered offer.
            LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex) }
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each row is keyed by its message id, so rows keep their identity when messages
                // are added.
                val key = MessageIndexedKey({ (it as ChatMessage).id }, messages)
                items(
                    messages.size,
                    key = { key(it)!! },
                    contentType = MessageIndexedContentType(MessageDefaultContentType(), messages),
                ) { item(this, it) }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    draft,
                    { draft = it },
                    Modifier.weight(1f),
                    placeholder = MessagesScreenLambdas.placeholderContent,
                    shape = RoundedCornerShape(18.dp),
                )
                Spacer(Modifier.width(8.dp))
                // Disabled for blank drafts, so whitespace-only text is never sent. Other text is
                // sent exactly as typed.
                AquaButton(LocalizationStore.t("messages.send"), Modifier.width(96.dp), small = true, enabled = draft.isNotBlank()) {
                    store.sendMessage(draft, conversationId)
                    draft = ""
                }
            }
        }
    }
    // Placed after the Box, so the sheet is drawn above the chat.
    if (showRating) {
        RatingSheet(conversation.otherUserName, me, conversation.asin, onDismiss = { showRating = false })
    }
}

/** The icons carry no description of their own; the button is announced by this text. */
private fun Modifier.label(key: String) = semantics { contentDescription = LocalizationStore.t(key) }
