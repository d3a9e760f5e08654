/*
 * Describes a seller profile and derives display initials from the username, or from the name when
 * the username is empty.
 */
package com.example.reuse.model

import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Ein Verkaeufer.
 */
data class Seller(
    val id: UUID = UUID.randomUUID(),
    var name: String,
    var location: String,
    var rating: Double,
    var reviewCount: Int,
    var memberSince: Date,
    var isVerified: Boolean,
    var bio: String,
    var username: String = "",
) {
    /** Initialen aus dem Username, falls gesetzt, sonst aus dem Namen. */
    val initials: String
        get() {
            val base = if (username.isEmpty()) name else username
            val words = base.split(" ").filter { it.isNotEmpty() }
            // Two or more words give their first letters, e.g. "Anna Maria Berg" gives "AM"; one
            // word gives its first two characters, so "max" gives "MA".
            return if (words.size >= 2) {
                words.take(2).mapNotNull { it.firstOrNull()?.uppercaseChar() }.joinToString("")
            } else {
                base.take(2).uppercase(Locale.ROOT)
            }
        }
}
