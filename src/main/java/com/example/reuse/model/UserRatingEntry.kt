package com.example.reuse.model

/**
 * Eine Bewertung, die ein User einem anderen gibt: Sterne, Tag, Freitext
 * und der ASIN des zugehoerigen Angebots.
 */
data class UserRatingEntry(
    var stars: Double,
    var tag: String,
    var text: String,
    var fromUsername: String,
    var listingAsin: String,
    var createdAt: String,
) {
    /**
     * Two ratings matching in sender, timestamp, stars and tag get the same id.
     */
    val id: String get() = "$fromUsername-$createdAt-$stars-$tag"
}
