/*
 * Models one chat message, given a random UUID unless one is passed in; a price offer may carry an
 * accepted or rejected response.
 */
package com.example.reuse.model

import java.util.Date
import java.util.UUID

/** A single chat message. */
data class ChatMessage(
    val id: UUID = UUID.randomUUID(),
    var text: String,
    var sentAt: Date,
    var isFromMe: Boolean,
    var kind: Kind = Kind.Text,
    var offerResponse: OfferResponse? = null,
) {
    /**
     * Each kind and response keeps its string form in rawValue.
     */
    enum class Kind(val rawValue: String) {
        Text("text"),
        PriceOffer("priceOffer"),
    }

    enum class OfferResponse(val rawValue: String) {
        Accepted("accepted"),
        Rejected("rejected"),
    }

    val isPriceOffer: Boolean get() = kind == Kind.PriceOffer
}
