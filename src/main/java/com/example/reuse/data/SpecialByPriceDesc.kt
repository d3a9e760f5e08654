/*
 * Orders items by price, highest first, by swapping the arguments; each item must be a Listing.
 */
package com.example.reuse.data

import com.example.reuse.model.Listing
import java.util.Comparator
import kotlin.comparisons.compareValues

class SpecialByPriceDesc<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as Listing).price, (a as Listing).price)
}
