/*
 * Carries a user's public profile with ratings, and derives a location label and business flag
 * from its fields on every read.
 */
package com.example.reuse.model

data class PublicUserProfile(
    var username: String,
    var mail: String? = null,
    var country: String,
    var city: String,
    var region: String,
    var createdAt: String,
    var rating: Double,
    var reviewCount: Int,
    var bewertungen: List<UserRatingEntry>,
    var language: String? = null,
    var accountType: String? = null,
    var followerCount: Int? = null,
    var avgResponseMinutes: Double? = null,
    var listingCount: Int? = null
) {
    val locationLabel: String
        get() = LocationLabel.format(country, region, city)

    /**
     * A null `accountType` counts as "private", so only the exact string "business" yields true.
     */
    val isBusiness: Boolean
        get() = (accountType ?: "private") == "business"
}
