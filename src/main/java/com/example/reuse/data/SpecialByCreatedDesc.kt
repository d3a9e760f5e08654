/*
 * Orders items newest first by createdAt by swapping the arguments; each item must be a Listing.
 */
package com.example.reuse.data

import com.example.reuse.model.Listing
import java.util.Comparator
import kotlin.comparisons.compareValues

class SpecialByCreatedDesc<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as Listing).createdAt, (a as Listing).createdAt)
}
