/*
 * Immutable record for one archived listing: price, currency, country, archive time and stored
 * file name.
 */
package com.example.reuse.data

import java.util.Date
import java.util.UUID

data class ArchivedListingMeta(
    val id: UUID,
    val title: String,
    val asin: String,
    val country: String,
    val price: Double,
    val currency: String,
    val archivedAt: Date,
    val fileName: String
)
