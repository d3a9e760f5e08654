/*
 * Builds the home feed from the shared marketplace store and auth session read from composition
 * locals. On first composition it asks the store to refresh listings. The search field, category
 * chips, reset button and filter sheet all write back into the store, and each recomposition reads
 * the filtered listings again. Opening a listing replaces the whole screen with its detail view
 * until that view closes. The feed is a lazy list whose rows hold two listings each.
 */
package com.example.reuse.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.CategoryCatalog
import com.example.reuse.model.Listing
import com.example.reuse.theme.ReUseFont
import com.example.reuse.ui.LocalAuthSession
import com.example.reuse.ui.LocalMarketplaceStore
import com.example.reuse.ui.components.AeroBackground
import com.example.reuse.ui.components.AllCategoriesButton
import com.example.reuse.ui.components.AquaButton
import com.example.reuse.ui.components.AquaStyle
import com.example.reuse.ui.components.CategoryChip
import com.example.reuse.ui.components.FilterSheet
import com.example.reuse.ui.components.MacBeachBallSpinner
import com.example.reuse.ui.components.ScreenTitle
import com.example.reuse.ui.listing.ListingDetailScreen
import com.example.reuse.ui.search.ComposableSingletonsSearchScreenKt
import java.util.UUID

/**
 * Home tab: search field, category chips, and the filtered feed in rows of two. The feed is
 * refreshed from the server each time the tab appears. Its content lambdas that capture nothing
 * come from ComposableSingletons.HomeScreenKt (and the search screen's filter label): a new one
 * here would make the compiler generate a class of that same name.
 */
@Composable
fun HomeScreen(onSellClick: () -> Unit) {
    val store = LocalMarketplaceStore.current
    val session = LocalAuthSession.current
    // These two reads are not used for a value. Their purpose is to tie the screen to the current
    // language, so its texts are looked up again when it changes.
    LocalizationStore.language
    LocalizationStore.revision
    var showFilter by remember { mutableStateOf(false) }
    // Null shows the feed. An id shows that listing's detail in place of everything else.
    var openListingId by remember { mutableStateOf<UUID?>(null) }

    // Keyed on Unit, so the refresh runs once each time HomeScreen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { store.refreshListingsFromServer() }

    openListingId?.let { id ->
        val listing = store.listing(id)
        // Returning here skips the feed and the filter sheet while the detail is open.
        if (listing != null) {
            ListingDetailScreen(listing) { openListingId = null }
            return
        }
        // If the store no longer has the listing, the id is cleared so the feed shows again.
        openListingId = null
    }

    // Only signed-in users narrow the feed to their country folder, as in the search tab.
    val rows: List<List<Listing>> = store.filteredListings(if (session.isLoggedIn) session.countryFolder else null).chunked(2)

    Box(Modifier.fillMaxSize()) {
        // Drawn first so it sits behind the list.
        AeroBackground()
        LazyColumn(
            Modifier.fillMaxSize().statusBarsPadding(),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ScreenTitle(LocalizationStore.t("tab.home"), Modifier.weight(1f))
                    TextButton(onClick = { showFilter = true }, content = ComposableSingletonsSearchScreenKt.filterButtonContent)
                }
            }
            item {
                OutlinedTextField(
                    value = store.searchText,
                    onValueChange = { store.updateSearchText(it) },
                    placeholder = ComposableSingletons.HomeScreenKt.searchPlaceholder,
                    leadingIcon = ComposableSingletons.HomeScreenKt.searchLeadingIcon,
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // "All" counts as selected only while no category is set. Tapping it clears
                    // the filter.
                    item { AllCategoriesButton(selected = store.selectedCategoryId == null) { store.clearCategoryFilter() } }
                    items(CategoryCatalog.roots) { node ->
                        val sel = store.selectedCategoryId
                        // A root chip is also selected for any subcategory below it. With "3.2"
                        // selected, root "3" lights up but root "30" does not, because the prefix
                        // includes the dot.
                        CategoryChip(node, selected = sel == node.id || sel?.startsWith("${node.id}.") == true) {
                            store.selectCategory(node.id)
                        }
                    }
                }
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(store.selectedCategoryTitle, style = ReUseFont.title(18f), modifier = Modifier.weight(1f))
                    // The spinner shows next to the category title while a refresh is running.
                    if (store.isLoadingListings) MacBeachBallSpinner()
                }
            }
            // The empty prompt waits until loading ends. During a refresh the list shows only the
            // spinner, not the reset and publish buttons.
            if (rows.isEmpty() && !store.isLoadingListings) {
                item {
                    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(LocalizationStore.t("seller.noListings"), style = ReUseFont.title(16f))
                        AquaButton(LocalizationStore.t("home.reset"), Modifier.padding(vertical = 10.dp), style = AquaStyle.Graphite) { store.resetFilters() }
                        AquaButton(LocalizationStore.t("sell.publish"), onClick = onSellClick)
                    }
                }
            } else {
                // There is one lazy item per row. chunked(2) turns five listings into rows of 2, 2
                // and 1. Each row's key joins the ids of its listings, so a row keeps its identity
                // while it holds the same listings and gets a new key when filtering regroups
                // them.
                items(
                    rows.size,
                    key = itemKey({ (it as List<*>).joinToString { l -> (l as Listing).id.toString() } }, rows),
                    contentType = itemContentType(nullContentType, rows),
                    itemContent = listingRowItemContent(rows, store) { openListingId = it },
                )
            }
            item(content = ComposableSingletons.HomeScreenKt.feedBottomSpacer)
        }
        // The sheet comes after the list in the Box, so it is drawn over the feed.
        if (showFilter) {
            FilterSheet(store, onDismiss = { showFilter = false })
        }
    }
}
