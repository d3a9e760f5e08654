/*
 * Shows another user's public profile: it fetches the profile by username, then draws a header
 * card, a collapsible list of received ratings and that user's listings taken from the shared
 * marketplace store. Three remembered flags (loading, error and the profile) pick which body is
 * shown. Tapping a rater's name or a listing sets local selection state, and on the next
 * composition this function returns early with a nested profile or a listing detail in place of
 * its own content. Back from there clears the selection. Because the fetch effect left composition
 * while hidden, it launches again and the spinner shows before the profile reappears.
 */
package com.example.reuse.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.PublicUserProfile
import com.example.reuse.model.RatingStars
import com.example.reuse.model.RatingTag
import com.example.reuse.network.AuthService
import com.example.reuse.theme.ReUseFont
import com.example.reuse.theme.ReUseThemeTokens
import com.example.reuse.ui.LocalMarketplaceStore
import com.example.reuse.ui.components.AeroBackground
import com.example.reuse.ui.components.AeroGlassPanel
import com.example.reuse.ui.components.ListingRow
import com.example.reuse.ui.listing.ListingDetailScreen
import com.example.reuse.util.ResponseTimeStats

import java.util.UUID

/**
 * Both the navigation arrow and the close text button call the same onBack, so they behave the
 * same way for the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserPublicProfileScreen(username: String, onBack: () -> Unit) {
    val store = LocalMarketplaceStore.current
    var profile by remember { mutableStateOf<PublicUserProfile?>(null) }
    // Starts true so the first frame shows the spinner instead of an empty body before the effect
    // has run.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var ratingsExpanded by remember { mutableStateOf(false) }
    // When non-null, a nested profile for this name replaces everything this screen would draw.
    // The remembered state above stays in composition, so it survives the detour.
    var selectedUsername by remember { mutableStateOf<String?>(null) }
    var selectedListingId by remember { mutableStateOf<UUID?>(null) }

    // The nested call keeps its own remembered state, and its back action only clears this
    // selection. The return skips the fetch effect below, so the running fetch is cancelled while
    // the nested screen is up.
    selectedUsername?.let { next ->
        UserPublicProfileScreen(username = next, onBack = { selectedUsername = null })
        return
    }

    // Copied to a local val because a delegated var cannot be smart-cast after the null check.
    val listingId = selectedListingId
    if (listingId != null) {
        // If the store no longer holds this id, the profile is drawn again even though the
        // selection is still set.
        val listing = store.listing(listingId)
        if (listing != null) {
            ListingDetailScreen(listing = listing, onBack = { selectedListingId = null })
            return
        }
    }

    // Keyed on username, so a different username cancels any running fetch and starts again. The
    // previous profile is not cleared first. An exception without a message shows the generic
    // error text.
    LaunchedEffect(username) {
        loading = true
        // Clearing the old message means a retry for a new username does not keep showing the
        // previous failure.
        error = null
        try {
            profile = AuthService().fetchUserProfile(username)
        } catch (e: Exception) {
            error = e.message ?: LocalizationStore.t("common.error")
        } finally {
            // Runs on success and failure alike, so the spinner is always replaced by either the
            // error text or the profile body.
            loading = false
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        AeroBackground()
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            TopAppBar(
                title = { Text(LocalizationStore.t("user.title"), style = ReUseFont.title(17f)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = { TextButton(onClick = onBack) { Text(LocalizationStore.t("common.close")) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )

            // Order matters: while loading, the spinner hides any stale profile or error. An error
            // also wins over a profile kept from an earlier fetch.
            when {
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                error != null -> Text(error!!, modifier = Modifier.padding(16.dp), color = ReUseThemeTokens.heart)
                // With no error, not loading and no profile, only the top bar is drawn.
                profile == null -> Unit
                else -> {
                    // Non-null here because the branch above handled null. It is read once into a
                    // val, since the delegated var cannot be smart-cast.
                    val loaded = profile!!
                    Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        AeroGlassPanel {
                            Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.Top) {
                                Box(
                                    modifier = Modifier.size(64.dp).background(ReUseThemeTokens.brandGradient, CircleShape),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The avatar shows the first two characters of the username in
                                    // upper case, so "anna" gives "AN". A one-letter name shows
                                    // one letter, and an empty name leaves the circle blank.
                                    Text(
                                        loaded.username.take(2).uppercase(),
                                        color = Color.White,
                                        style = ReUseFont.display(18f),
                                    )
                                }
                                Spacer(Modifier.width(12.dp))
                                Column {
                                    Text(loaded.username, style = ReUseFont.title(18f))
                                    Text(loaded.locationLabel, color = ReUseThemeTokens.secondary, style = ReUseFont.body(14f))
                                    Text(
                                        if (loaded.isBusiness) LocalizationStore.t("settings.business") else LocalizationStore.t("settings.private"),
                                        color = ReUseThemeTokens.secondary,
                                        style = ReUseFont.caption(12f),
                                    )
                                    // Each replaceFirst fills only the first %s or the first %d,
                                    // so the translation may put them in either order.
                                    Text(
                                        LocalizationStore.t("user.ratingsCount")
                                            .replaceFirst("%s", RatingStars.display(loaded.rating))
                                            .replaceFirst("%d", loaded.reviewCount.toString()),
                                        color = ReUseThemeTokens.greenDark,
                                        style = ReUseFont.caption(13f),
                                    )
                                    // Unlike the ratings line, both placeholders are %d, so the
                                    // first one always gets the listing count and the second the
                                    // follower count. Missing counts show 0: "%d listings, %d
                                    // followers" with null and 12 becomes "0 listings, 12
                                    // followers".
                                    Text(
                                        LocalizationStore.t("user.statsLine")
                                            .replaceFirst("%d", (loaded.listingCount ?: 0).toString())
                                            .replaceFirst("%d", (loaded.followerCount ?: 0).toString()),
                                        color = ReUseThemeTokens.secondary,
                                        style = ReUseFont.caption(12f),
                                    )
                                    // replace fills every %s in the translation, not only the
                                    // first one.
                                    Text(
                                        LocalizationStore.t("user.response").replace("%s", ResponseTimeStats.display(loaded.avgResponseMinutes)),
                                        color = ReUseThemeTokens.secondary,
                                        style = ReUseFont.caption(12f),
                                    )
                                    // The creation date is shown exactly as the string in the
                                    // profile, with no local formatting.
                                    Text(
                                        LocalizationStore.t("profile.since").replace("%s", loaded.createdAt),
                                        color = ReUseThemeTokens.secondary,
                                        style = ReUseFont.caption(11f),
                                    )
                                }
                            }
                        }

                        // The whole row is the tap target and flips the remembered flag. Ratings
                        // start collapsed, and the flag is kept while the user visits a nested
                        // profile or listing and comes back.
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .background(Color.White.copy(alpha = 0.55f), RoundedCornerShape(12.dp))
                                .clickable { ratingsExpanded = !ratingsExpanded }
                                .padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(LocalizationStore.t("user.allRatings"), modifier = Modifier.weight(1f), style = ReUseFont.title(15f))
                            Icon(
                                if (ratingsExpanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                                contentDescription = null,
                                tint = ReUseThemeTokens.secondary,
                            )
                        }

                        if (ratingsExpanded) {
                            // An empty list shows the no-ratings text only once the section is
                            // expanded. Nothing appears while it is collapsed.
                            if (loaded.bewertungen.isEmpty()) {
                                Text(LocalizationStore.t("profile.noRatings"), color = ReUseThemeTokens.secondary, style = ReUseFont.body(14f))
                            } else {
                                loaded.bewertungen.forEach { entry ->
                                    AeroGlassPanel {
                                        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                            Row(verticalAlignment = Alignment.Top) {
                                                // Each entry's stars go through the same
                                                // RatingStars.display as the header average, after a
                                                // fixed orange star glyph.
                                                Text(
                                                    "★ ${RatingStars.display(entry.stars)}",
                                                    modifier = Modifier.weight(1f),
                                                    color = Color(0xFFFF9800),
                                                    style = ReUseFont.title(16f),
                                                )
                                                // Tapping the rater's name opens that user's profile
                                                // nested inside this one. The chain can go as deep
                                                // as the user keeps tapping, each level with its own
                                                // state.
                                                Text(
                                                    entry.fromUsername,
                                                    modifier = Modifier.clickable { selectedUsername = entry.fromUsername },
                                                    color = ReUseThemeTokens.greenDark,
                                                    style = ReUseFont.caption(13f),
                                                )
                                            }
                                            // The raw tag is matched against the RatingTag entries
                                            // by rawValue to get a localized label. A tag with no
                                            // match is shown as the raw string.
                                            Text(
                                                RatingTag.entries.firstOrNull { it.rawValue == entry.tag }?.displayLabel() ?: entry.tag,
                                                style = ReUseFont.body(14f),
                                            )
                                            // Empty review text is skipped so that no blank line
                                            // sits between the tag and the date.
                                            if (entry.text.isNotEmpty()) {
                                                Text(entry.text, color = ReUseThemeTokens.secondary, style = ReUseFont.caption(13f))
                                            }
                                            Text(entry.createdAt, color = ReUseThemeTokens.secondary, style = ReUseFont.caption(11f))
                                        }
                                    }
                                }
                            }
                        }

                        // Listings come from the locally held store, not from the fetched profile,
                        // and match the seller name ignoring case, so "Anna" matches "anna". This
                        // count can therefore differ from the listing count in the header.
                        val sellerListings = store.listings.filter { it.sellerUsername.equals(loaded.username, ignoreCase = true) }
                        if (sellerListings.isNotEmpty()) {
                            // The section, heading included, is drawn only when at least one local
                            // listing matches. The heading's %d is replaced with the number of
                            // those listings.
                            Text(LocalizationStore.t("seller.listings").replace("%d", sellerListings.size.toString()), style = ReUseFont.title(16f))
                            // Tapping a row stores its id. On the next composition the listing
                            // detail takes over if the store still holds that listing.
                            sellerListings.forEach { l ->
                                ListingRow(listing = l, onClick = { selectedListingId = l.id })
                            }
                        }
                    }
                }
            }
        }
    }
}
