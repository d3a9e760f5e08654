package com.example.reuse.ui.messages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.example.reuse.model.Conversation

/**
 * Row content for the conversation list; the index must be a position in items.
 */
internal class ConversationItem(
    private val items: List<Conversation>,
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        // Keep the click handler stable while nav and the conversation stay the same
        val onClick = remember(nav, c) { OpenConversation(nav, c) }
        // Tapping the row navigates to that conversation's chat route.
        ConversationRow(c, onClick)
    }
}
