package com.example.reuse.model

data class ReUseUser(
    var username:             String,
    var mail:                 String,
    var country:              String,
    var city:                 String,
    var region:               String,
    var createdAt:            String,
    var hasRecoveryDevice:    Boolean,
    var recoverDeviceName:    String? = null,
    var securityQuestionKey:  String? = null,
    var language:             String? = null,
    // May be null; displayRating defaults it to 0.0.
    var rating:               Double? = null,
    var reviewCount:          Int?    = null,
    // "private" (default) or "business".
    var accountType:          String? = null,
    // Followers count.
    var followerCount:        Int?    = null,
    // Average time the seller takes to reply, in minutes.
    var avgResponseMinutes:   Double? = null
) {
    /**
     * Recomputed on every read, so edits to country, region or city show up at once.
     */
    val locationLabel: String
        get() = LocationLabel.format(country, region, city)

    val displayRating: Double get() = rating ?: 0.0
    val displayReviewCount: Int get() = reviewCount ?: 0
    /**
     * Null counts as "private"; the match is exact and case-sensitive, so "Business" is not a
     * business account.
     */
    val isBusiness: Boolean get() = (accountType ?: "private") == "business"
    val displayFollowers: Int get() = followerCount ?: 0
}
