package com.example.reuse.ui.listing

import com.example.reuse.data.MarketplaceStore
import com.example.reuse.model.Listing

/** Removes a listing then navigates back. */
internal suspend fun deleteListingAndGoBack(store: MarketplaceStore, listing: Listing, onBack: () -> Unit) {
    store.deleteListing(listing)
    // Navigates back only after deletion returns; an exception skips onBack.
    onBack()
}
