/*
 * Renders the chat message at a given index as a MessageBubble, passing the shared conversation id
 * and time formatter.
 */
package com.example.reuse.ui.messages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.reuse.model.ChatMessage

import java.text.SimpleDateFormat
import java.util.UUID

internal class MessageItem(
    private val items: List<ChatMessage>,
    private val conversationId: UUID,
    private val timeFmt: SimpleDateFormat
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException from List.get.
        MessageBubble(items[index], conversationId, timeFmt)
    }
}
