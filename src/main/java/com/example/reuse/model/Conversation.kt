/*
 * Groups one listing's chat thread with its latest message, update time and unread count; title,
 * asin and file name default to empty.
 */
package com.example.reuse.model

import java.util.Date
import java.util.UUID

data class Conversation(
    val id: UUID = UUID.randomUUID(),
    var listingId: UUID,
    var otherUserName: String,
    var lastMessage: String,
    var updatedAt: Date,
    var unreadCount: Int,
    var messages: List<ChatMessage>,
    var listingTitle: String = "",
    var asin: String = "",
    var localFileName: String = "",
)
