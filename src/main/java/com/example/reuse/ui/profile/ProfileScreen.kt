/*
 * Builds the signed-in user's profile page and the recovery-device prompt, and hands guests to the
 * sign-in flow. On entry, and again when the username changes, a coroutine pushes the locally
 * measured reply time, refreshes listings and fetches the public profile. Until that profile
 * arrives, every figure falls back to the session user's own fields. A tapped listing replaces the
 * whole page with its detail screen until its back action clears it. Logout and the yes/no answers
 * to the recovery prompt all act through the session.
 */
package com.example.reuse.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.Listing
import com.example.reuse.model.PublicUserProfile
import com.example.reuse.model.RatingStars
import com.example.reuse.model.RatingTag
import com.example.reuse.network.AuthService
import com.example.reuse.theme.ReUseFont
import com.example.reuse.theme.ReUseThemeTokens
import com.example.reuse.ui.LocalAuthSession
import com.example.reuse.ui.LocalMarketplaceStore
import com.example.reuse.ui.auth.AuthGateScreen
import com.example.reuse.ui.components.AeroGlassPanel
import com.example.reuse.ui.components.AquaButton
import com.example.reuse.ui.components.AquaStyle
import com.example.reuse.ui.components.ListingRow
import com.example.reuse.ui.listing.ListingDetailScreen
import com.example.reuse.util.ResponseTimeStats
import kotlinx.coroutines.launch

/**
 * The "Me" tab: the sign-in flow for a guest, the own profile for a signed-in user.
 */
@Composable
fun ProfileScreen() {
    val session = LocalAuthSession.current
    val store = LocalMarketplaceStore.current
    // Read only so that the page recomposes when the localized strings change.
    LocalizationStore.revision
    val user = session.user
    // A guest, or a session marked logged in that has no user yet, gets the sign-in flow and
    // nothing below it.
    if (!session.isLoggedIn || user == null) {
        AuthGateScreen()
        return
    }
    val scope = rememberCoroutineScope()
    // Null until the fetch below succeeds, and it stays null if the fetch fails.
    var profile by remember { mutableStateOf<PublicUserProfile?>(null) }
    var openListing by remember { mutableStateOf<Listing?>(null) }
    // Computed from the local conversations on every recomposition; a null value skips the sync
    // below and lets the server's figure show instead.
    val ownAverage = ResponseTimeStats.averageReplyMinutes(store.conversations)

    // Own listings are recognised while merging the server's listings, so they are fetched again
    // for the signed-in user; ratings and stats come from the public profile.
    LaunchedEffect(user.username) {
        val service = AuthService()
        // Pushed before anything else; a failed push is swallowed so the refresh and fetch still
        // run.
        ownAverage?.let { runCatching { service.syncResponseTime(user.username, it) } }
        store.refreshListingsFromServer()
        // Runs after the listings refresh; any failure leaves the profile null, so the fallbacks
        // stay in use.
        profile = runCatching { service.fetchUserProfile(user.username) }.getOrNull()
    }

    // While a listing is open only its detail screen is drawn; the early return also hides the
    // recovery prompt until the user goes back.
    openListing?.let { listing ->
        ListingDetailScreen(listing = listing, onBack = { openListing = null })
        return
    }

    val t = LocalizationStore::t
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        AeroGlassPanel(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Text(user.username, style = ReUseFont.title(20f))
                Text(user.locationLabel, color = ReUseThemeTokens.secondary, style = ReUseFont.body(14f))
                Text(t("profile.since").replace("%s", user.createdAt), color = ReUseThemeTokens.secondary, style = ReUseFont.caption(12f))
                // The template's first "%s" takes the star display and its first "%d" the review
                // count, each from the fetched profile when there is one and from the session user
                // otherwise.
                Text(
                    t("user.ratingsCount")
                        .replaceFirst("%s", RatingStars.display(profile?.rating ?: user.displayRating))
                        .replaceFirst("%d", (profile?.reviewCount ?: user.displayReviewCount).toString()),
                    color = ReUseThemeTokens.greenDark,
                    style = ReUseFont.caption(13f),
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            ProfileStat(t("profile.stat.followers"), (profile?.followerCount ?: user.displayFollowers).toString(), Modifier.weight(1f))
            ProfileStat(
                t("profile.stat.response"),
                ResponseTimeStats.display(ownAverage ?: profile?.avgResponseMinutes ?: user.avgResponseMinutes),
                Modifier.weight(1f),
            )
        }

        ListingSection(t("profile.myListings"), store.getMyListings(), t("profile.noListings")) { openListing = it }
        ListingSection(t("profile.favorites"), store.getFavoriteListings(), t("profile.noFavorites")) { openListing = it }

        Text(t("profile.ratings"), style = ReUseFont.title(16f))
        // Ratings exist only in the fetched profile, so the empty note also shows while it is
        // loading or after the fetch failed.
        val ratings = profile?.bewertungen.orEmpty()
        if (ratings.isEmpty()) {
            Text(t("profile.noRatings"), color = ReUseThemeTokens.secondary, style = ReUseFont.body(14f))
        }
        ratings.forEach { entry ->
            AeroGlassPanel(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    // A tag is shown with its label when its raw value matches a RatingTag, and as
                    // the raw text otherwise.
                    val tag = RatingTag.entries.firstOrNull { it.rawValue == entry.tag }?.displayLabel() ?: entry.tag
                    Text("★ ${RatingStars.display(entry.stars)} · $tag", style = ReUseFont.title(15f))
                    if (entry.text.isNotEmpty()) Text(entry.text, style = ReUseFont.body(14f))
                    Text("${entry.fromUsername} · ${entry.createdAt}", color = ReUseThemeTokens.secondary, style = ReUseFont.caption(11f))
                }
            }
        }

        AquaButton(t("profile.logout"), style = AquaStyle.Graphite, onClick = { session.logout() })
    }

    if (session.showRecoverDevicePrompt) {
        // The dismiss handler is empty, so tapping outside or Back leaves the dialog up; it shows
        // as long as the session flag is set, and Yes and No each launch their call in this
        // screen's coroutine scope.
        AlertDialog(
            onDismissRequest = {},
            title = { Text(t("recovery.prompt.title")) },
            text = { Text(t("recovery.prompt.body")) },
            confirmButton = {
                TextButton(onClick = { scope.launch { enableRecoverDevice(session) } }) { Text(t("common.yes")) }
            },
            dismissButton = {
                TextButton(onClick = { scope.launch { disableRecoverDevice(session) } }) { Text(t("common.no")) }
            },
        )
    }
}

/**
 * A stat tile: the value large and green above its caption.
 */
@Composable
private fun ProfileStat(title: String, value: String, modifier: Modifier) {
    AeroGlassPanel(modifier) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Text(value, style = ReUseFont.title(18f), color = ReUseThemeTokens.greenDark)
            Text(title, style = ReUseFont.caption(12f), color = ReUseThemeTokens.secondary)
        }
    }
}

/**
 * Header, then the empty note for an empty list or one tappable row per listing.
 */
@Composable
private fun ListingSection(title: String, listings: List<Listing>, emptyText: String, onOpen: (Listing) -> Unit) {
    Text(title, style = ReUseFont.title(16f))
    if (listings.isEmpty()) {
        Text(emptyText, color = ReUseThemeTokens.secondary, style = ReUseFont.body(14f))
    }
    listings.forEach { listing -> ListingRow(listing = listing, onClick = { onOpen(listing) }) }
}
