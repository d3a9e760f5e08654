/*
 * Orders items newest first by createdAt; each item is cast to Listing, so other types throw
 * ClassCastException.
 */
package com.example.reuse.data

import com.example.reuse.model.Listing
import java.util.Comparator
import kotlin.comparisons.compareValues

class MergeRemoteListingsByCreatedDesc<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as Listing).createdAt, (a as Listing).createdAt)
}
