/*
 * Shows one seller's profile: a transparent top bar, a glass panel with an initials avatar, name,
 * location and bio, then that seller's listings taken from the marketplace store supplied through
 * a composition local. Listings are filtered by seller id, and their count is put into a localized
 * heading. Tapping a row passes that listing's UUID to onOpenListing, while both the back icon and
 * the close text button call onBack. All localized text comes from LocalizationStore.
 */
package com.example.reuse.ui.listing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.reuse.model.Seller
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.theme.ReUseFont
import com.example.reuse.theme.ReUseThemeTokens
import com.example.reuse.ui.LocalMarketplaceStore
import com.example.reuse.ui.components.AeroBackground
import com.example.reuse.ui.components.AeroGlassPanel
import com.example.reuse.ui.components.ListingRow
import java.util.UUID

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SellerProfileScreen(
    seller: Seller,
    onBack: () -> Unit,
    onOpenListing: (UUID) -> Unit,
) {
    val store = LocalMarketplaceStore.current
    // The filtered list is cached and rebuilt only when the seller id or the store's listings
    // value changes, compared by equals. If the same listings object is kept, the old result
    // stays.
    val sellerListings = remember(seller.id, store.listings) {
        store.listings.filter { it.sellerId == seller.id }
    }
    // Read so the screen recomposes when the language or translations change.
    val lang = LocalizationStore.language
    val rev = LocalizationStore.revision
    Box(Modifier.fillMaxSize()) {
        AeroBackground()
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            TopAppBar(
                title = {
                    Column {
                        Text(LocalizationStore.t("seller.title"), style = ReUseFont.title(18f))
                        Text("ReUse Marketplace", style = ReUseFont.caption(11f), color = ReUseThemeTokens.secondary)
                    }
                },
                navigationIcon = { IconButton(onClick = onBack) { BackIcon() } },
                actions = { TextButton(onClick = onBack) { TopBarAction() } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
            // This column scrolls on its own below the top bar, so the bar stays fixed while the
            // profile and listings move under it. Every child is separated by 14dp.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                AeroGlassPanel {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The avatar is a 64dp circle painted with the brand gradient, with the
                        // seller's initials centred on it in white.
                        Box(
                            modifier = Modifier
                                .size(64.dp)
                                .background(ReUseThemeTokens.brandGradient, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(seller.initials, style = ReUseFont.display(20f), color = Color.White)
                        }
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(seller.name, style = ReUseFont.title(18f))
                            Text(seller.location, style = ReUseFont.body(14f), color = ReUseThemeTokens.secondary)
                            Text(seller.bio, style = ReUseFont.caption(13f), color = ReUseThemeTokens.secondary)
                        }
                    }
                }

                // replace swaps every "%d" in the translation for the count. For example, "%d
                // listings" with three matches becomes "3 listings". With no matches it shows 0.
                Text(
                    LocalizationStore.t("seller.listings").replace("%d", sellerListings.size.toString()),
                    style = ReUseFont.title(16f),
                )

                // These rows are built inside a scrolling Column rather than a lazy list, so every
                // listing is composed whether visible or not. Each click lambda captures its own
                // listing's id.
                sellerListings.forEach { listing ->
                    ListingRow(listing = listing, onClick = { onOpenListing(listing.id) })
                }
                // The empty message appears under the heading, which then reads 0.
                if (sellerListings.isEmpty()) {
                    Text(
                        LocalizationStore.t("seller.noListings"),
                        style = ReUseFont.body(14f),
                        color = ReUseThemeTokens.secondary,
                    )
                }
                // This leaves 24dp of blank room after the last item at the end of the scroll.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * The arrow is auto-mirrored for right-to-left layouts. Its contentDescription is null, so it
 * carries no spoken label of its own.
 */
@Composable
private fun BackIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)

/**
 * This label for the top bar's text action is looked up in LocalizationStore each time it
 * composes.
 */
@Composable
private fun TopBarAction() = Text(LocalizationStore.t("common.close"))
