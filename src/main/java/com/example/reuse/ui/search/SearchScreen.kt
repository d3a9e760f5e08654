/*
 * Runs a search tab with its own navigation stack. The start destination shows either the root
 * category list or the filtered listings, and two more destinations show one category level or one
 * listing's details. Every destination reads and writes the shared MarketplaceStore from the
 * composition local, so the search text, the committed text and the selected category carry across
 * moves between them. The filter sheet is drawn over the NavHost, outside navigation, and a
 * remembered flag opens and closes it. The listing results also depend on the signed-in session's
 * country folder.
 */
package com.example.reuse.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.reuse.data.AuthSession
import com.example.reuse.data.MarketplaceStore
import com.example.reuse.l10n.CategoryL10n
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.CategoryCatalog
import com.example.reuse.theme.ReUseFont
import com.example.reuse.theme.ReUseThemeTokens
import com.example.reuse.ui.category.CategoryListScreen
import com.example.reuse.ui.components.AeroBackground
import com.example.reuse.ui.components.FilterSheet
import com.example.reuse.ui.components.ListingRow
import com.example.reuse.ui.components.ScreenTitle
import com.example.reuse.ui.listing.ListingDetailScreen
import com.example.reuse.ui.LocalAuthSession
import com.example.reuse.ui.LocalMarketplaceStore
import java.util.UUID

@Composable
fun SearchScreen() {
    val store: MarketplaceStore = LocalMarketplaceStore.current
    val session: AuthSession = LocalAuthSession.current
    // The controller is remembered inside SearchScreen, so this stack belongs to this screen
    // instance and starts again at "search" if the screen leaves composition.
    val navController = rememberNavController()
    // Filter visibility is local UI state and is not kept in the store: the filter button sets it
    // true and the sheet's onDismiss sets it false.
    var showFilter by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize()) {
        AeroBackground()
        NavHost(navController = navController, startDestination = "search") {
            composable("search") {
                // Read so the screen recomposes when the language or translations change.
                val lang = LocalizationStore.language
                val rev = LocalizationStore.revision
                Column(
                    Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                        .padding(top = 8.dp),
                ) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ScreenTitle(LocalizationStore.t("tab.search"), Modifier.weight(1f))
                        // The button only flips showFilter; the sheet itself is drawn at the end
                        // of the outer Box.
                        TextButton(onClick = { showFilter = true }, content = ComposableSingletonsSearchScreenKt.filterButtonContent)
                    }
                    // Typing goes through updateSearchText rather than a direct assignment, while
                    // the result list below keys off committedSearchText, not the text shown in
                    // this field.
                    OutlinedTextField(
                        value = store.searchText,
                        onValueChange = { store.updateSearchText(it) },
                        placeholder = ComposableSingletonsSearchScreenKt.searchPlaceholder,
                        leadingIcon = { Icon(Icons.Default.Search, null) },
                        trailingIcon = {
                            if (store.searchText.isNotEmpty()) {
                                // Clearing assigns both fields directly, so the hint disappears at
                                // once and, when no category is selected, the root category list
                                // returns without waiting.
                                IconButton(onClick = {
                                    store.searchText = ""
                                    store.committedSearchText = ""
                                }) { Icon(Icons.Default.Close, null) }
                            }
                        },
                        shape = RoundedCornerShape(12.dp),
                        singleLine = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                    )
                    // The hint shows only while typed text differs from committed text: searchText
                    // "lamp" with committed "lam" shows it, "lamp" with "lamp" hides it, and empty
                    // text never shows it.
                    if (store.searchText.isNotEmpty() && store.searchText != store.committedSearchText) {
                        Text(
                            LocalizationStore.t("search.debounceHint"),
                            style = ReUseFont.caption(12f),
                            color = ReUseThemeTokens.secondary,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                        )
                    }
                    // The category browser appears only when there is no committed query and no
                    // selected category; either one alone switches to the result list, so a
                    // selected category keeps showing results even after the query is cleared.
                    if (store.committedSearchText.isEmpty() && store.selectedCategoryId == null) {
                        LazyColumn(
                            Modifier
                                .padding(16.dp)
                                .background(Color.White.copy(alpha = 0.22f), RoundedCornerShape(14.dp))
                                .border(1.dp, Color.White.copy(alpha = 0.45f), RoundedCornerShape(14.dp)),
                        ) {
                            items(CategoryCatalog.roots) { node ->
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // The category is selected before navigating, so going
                                            // back from the category screen lands on results
                                            // filtered by it rather than on the root list.
                                            store.selectCategory(node.id)
                                            navController.navigate("category/${node.id}")
                                        }
                                        .padding(horizontal = 16.dp, vertical = 12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(
                                        CategoryL10n.nodeName(node),
                                        style = ReUseFont.body(15f),
                                        modifier = Modifier.weight(1f),
                                    )
                                    Icon(
                                        Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                        null,
                                        tint = ReUseThemeTokens.secondary,
                                    )
                                }
                                HorizontalDivider(
                                    color = Color.Black.copy(alpha = 0.1f),
                                    modifier = Modifier.padding(start = 16.dp),
                                )
                            }
                        }
                    } else {
                        LazyColumn(
                            Modifier.padding(horizontal = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Logged-out users pass a null country, and logged-in users pass their
                            // countryFolder, which filteredListings uses to scope results.
                            val accessCountry = if (session.isLoggedIn) session.countryFolder else null
                            // The filtered list is fetched again each time this block recomposes,
                            // and each row opens its listing by id in this tab's stack.
                            items(store.filteredListings(accessCountry)) { listing ->
                                ListingRow(
                                    listing = listing,
                                    onClick = { navController.navigate("listing/${listing.id}") },
                                )
                            }
                        }
                    }
                }
            }
            composable("category/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { entry ->
                val catId = entry.arguments?.getString("id") ?: ""
                // An id with no catalog node leaves this destination blank instead of failing.
                val node = CategoryCatalog.node(catId) ?: return@composable
                CategoryListScreen(
                    parent = node,
                    onBack = { navController.popBackStack() },
                    onOpenChild = { child ->
                        store.selectCategory(child.id)
                        if (!child.isLeaf) navController.navigate("category/${child.id}")
                    },
                    onSelectAll = { store.selectCategory(node.id) },
                )
            }
            composable("listing/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { entry ->
                val id = runCatching { UUID.fromString(entry.arguments?.getString("id")) }.getOrNull() ?: return@composable
                // An id that is well-formed but unknown to the store also renders nothing.
                val listing = store.listing(id) ?: return@composable
                ListingDetailScreen(listing, onBack = { navController.popBackStack() })
            }
        }
        // The sheet comes after the NavHost in the Box, so it is drawn on top of whichever
        // destination is showing, and it receives the same store the destinations use.
        if (showFilter) {
            FilterSheet(store, onDismiss = { showFilter = false })
        }
    }
}
