package com.example.reuse.data

import com.example.reuse.model.Listing
import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Cheapest first.
 */
class SpecialByPriceAsc<T> : Comparator<T> {
    /**
     * This is an unchecked cast: each compared item must be a Listing, or a ClassCastException is
     * thrown.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as Listing).price, (b as Listing).price)
}
