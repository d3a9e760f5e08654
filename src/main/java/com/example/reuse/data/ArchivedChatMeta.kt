/*
 * Immutable record for one archived chat: its listing, other participant, archive time, file and
 * message count.
 */
package com.example.reuse.data

import java.util.Date
import java.util.UUID

data class ArchivedChatMeta(
    val id: UUID,
    val listingId: UUID,
    val listingTitle: String,
    val asin: String,
    val otherUserName: String,
    val archivedAt: Date,
    val fileName: String,
    val messageCount: Int
)
