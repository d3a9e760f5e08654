/*
 * Builds the content lambda for a lazy list whose items are rows of listings. For a given index it
 * looks up that row and lays its listings side by side with 14 dp gaps. Each card's favorite state
 * is read from MarketplaceStore while the row composes, and its clicks go either to the store's
 * toggle or to the open callback with the listing id.
 */
package com.example.reuse.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.reuse.data.MarketplaceStore
import com.example.reuse.model.Listing
import com.example.reuse.ui.components.ListingCard
import java.util.UUID

// Renders one row of listing cards; a lone card keeps half the width by padding with a spacer.
fun listingRowItemContent(
    items: List<List<Listing>>,
    store: MarketplaceStore,
    onOpenListing: (UUID) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val rowListings = items[index]
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Every card has weight 1f. For example, two cards each take half of the width left after
        // the 14 dp gap.
        rowListings.forEach { listing ->
            ListingCard(
                listing = listing,
                modifier = Modifier.weight(1f),
                isFavorite = store.isFavorite(listing.id),
                onFavoriteClick = { store.toggleFavorite(listing.id) },
                onClick = { onOpenListing(listing.id) },
            )
        }
        // Only a row of exactly one listing is padded. An empty row draws nothing, and three or
        // more cards split the width equally.
        if (rowListings.size == 1) {
            Spacer(Modifier.weight(1f))
        }
    }
}
