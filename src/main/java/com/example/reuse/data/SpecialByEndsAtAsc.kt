/*
 * Orders items by endsAt, earliest first, after casting each to Listing; other types throw on
 * comparison.
 */
package com.example.reuse.data

import com.example.reuse.model.Listing
import java.util.Comparator
import kotlin.comparisons.compareValues

class SpecialByEndsAtAsc<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as Listing).endsAt, (b as Listing).endsAt)
}
