/*
 * Orders items oldest first by createdAt, casting each to Listing, so other item types throw
 * ClassCastException.
 */
package com.example.reuse.data

import com.example.reuse.model.Listing
import java.util.Comparator
import kotlin.comparisons.compareValues

class SpecialByCreatedAsc<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as Listing).createdAt, (b as Listing).createdAt)
}
