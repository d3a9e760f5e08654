/*
 * Wraps the app in composition locals for the marketplace store, auth session, deep-link router,
 * localization and background preference, and rebuilds everything whenever the session epoch
 * changes. ReUseContent reads those locals and syncs the current user, the listings, and the app
 * language in both directions between the device and the account. A pending ASIN deep link
 * switches to tab 1 and searches for the ASIN. It opens the matching listing or polls the store
 * until it appears, and shows a not-found dialog if it never does. The lookup job is shared at
 * file level, so a newer link cancels an older one.
 */
package com.example.reuse.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.reuse.data.AuthSession
import com.example.reuse.data.BackgroundPreference
import com.example.reuse.data.DeepLinkRouter
import com.example.reuse.data.MarketplaceStore
import com.example.reuse.l10n.AppLanguage
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.Listing
import com.example.reuse.ui.components.MacBeachBallSpinner
import com.example.reuse.ui.listing.ListingDetailScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ReUseAppRoot(
    store: MarketplaceStore,
    auth: AuthSession,
    deepLinks: DeepLinkRouter,
) {
    // A new session epoch rebuilds the whole tree and its remembered state.
    key(auth.sessionEpoch) {
        // ReUseContent gets the store, session and router from these providers.
        CompositionLocalProvider(
            LocalMarketplaceStore provides store,
            LocalAuthSession provides auth,
            LocalDeepLinkRouter provides deepLinks,
            LocalL10n provides LocalizationStore,
            LocalBackgroundPreference provides BackgroundPreference,
        ) {
            ComposableSingletons.ReUseAppRoot.themedContent()
        }
    }
}

@Composable
internal fun ReUseContent() {
    val store = LocalMarketplaceStore.current
    val auth = LocalAuthSession.current
    val deepLinks = LocalDeepLinkRouter.current
    val scope = rememberCoroutineScope()
    // When non-null, the listing detail screen covers the tabs until its back action clears it.
    var openListing by remember { mutableStateOf<Listing?>(null) }
    // Holds the normalized ASIN while a lookup runs; the spinner shows while it is non-null.
    var lookingForASIN by remember { mutableStateOf<String?>(null) }
    // Null until MainTabScreen reports its starting tab, so the tab saved from the last run wins.
    var selectedTab by remember { mutableStateOf<Int?>(null) }

    // The user is synced before listings are fetched. Because key() rebuilds this tree, the effect
    // also runs again for each new session epoch.
    LaunchedEffect(Unit) {
        store.syncCurrentUser(auth.user)
        store.refreshListingsFromServer()
    }

    // A login, logout or account switch changes the username key, so the store's user is resynced
    // and the user's saved language is adopted.
    LaunchedEffect(auth.user?.username) {
        store.syncCurrentUser(auth.user)
        syncLanguageFromUser(auth)
    }

    // This effect also runs on first composition. It writes the current language back to the
    // account only for a logged-in session.
    LaunchedEffect(LocalizationStore.language) {
        if (auth.isLoggedIn) {
            auth.updateLanguage(LocalizationStore.language)
        }
    }

    // The effect restarts whenever the pending ASIN changes; a null or empty value opens nothing.
    LaunchedEffect(deepLinks.pendingASIN) {
        val asin = deepLinks.pendingASIN ?: return@LaunchedEffect
        if (asin.isEmpty()) return@LaunchedEffect
        openASIN(
            asin = asin,
            deepLinks = deepLinks,
            store = store,
            setLooking = { lookingForASIN = it },
            setOpen = { openListing = it },
            setTab = { selectedTab = it },
            scope = scope,
        )
    }

    Box(Modifier.fillMaxSize()) {
        // The screen receives null until it reports a tab or a deep link forces tab 1.
        MainTabScreen(selectedTabExternal = selectedTab, onTabSelected = { selectedTab = it })
        if (lookingForASIN != null) {
            MacBeachBallSpinner(Modifier.align(Alignment.Center))
        }
        // It is placed last in the Box, so the detail screen draws above the tabs and the spinner.
        openListing?.let { listing ->
            ListingDetailScreen(listing = listing, onBack = { openListing = null })
        }
    }

    // openASIN raises this dialog after its lookup fails; both the dismiss action and OK clear the
    // flag.
    if (deepLinks.showASINNotFound) {
        AlertDialog(
            onDismissRequest = { deepLinks.showASINNotFound = false },
            confirmButton = {
                TextButton(onClick = { deepLinks.showASINNotFound = false }) { Text(LocalizationStore.t("common.ok")) }
            },
            title = { Text(LocalizationStore.t("deeplink.notFound.title")) },
            text = { Text(LocalizationStore.t("deeplink.notFound.body")) },
        )
    }
}

/**
 * The function returns without change if there is no user or language, or if fromRaw rejects the
 * raw value.
 */
private fun syncLanguageFromUser(auth: AuthSession) {
    val raw = auth.user?.language ?: return
    val lang = AppLanguage.fromRaw(raw) ?: return
    if (LocalizationStore.language != lang) {
        LocalizationStore.applyLanguage(lang)
    }
}

/** The lookup still polling for the last link's listing; a newer link cancels it. */
private var asinLookup: Job? = null

private fun openASIN(
    asin: String,
    deepLinks: DeepLinkRouter,
    store: MarketplaceStore,
    setLooking: (String?) -> Unit,
    setOpen: (Listing?) -> Unit,
    setTab: (Int) -> Unit,
    scope: CoroutineScope,
) {
    // The link is consumed before normalizing, so an invalid ASIN is dropped rather than retried.
    deepLinks.consumePendingASIN()
    val normalized = DeepLinkRouter.normalizeASIN(asin) ?: return
    // Only the latest link can open a listing or raise the not-found dialog.
    asinLookup?.cancel()
    setLooking(normalized)
    store.searchText = normalized
    store.committedSearchText = normalized
    setTab(1)
    deepLinks.showASINNotFound = false

    // Listings already loaded may match at once, which skips the refresh and polling.
    if (resolveASIN(normalized, store, deepLinks, setLooking, setOpen)) return

    // Not loaded yet: refresh, poll for a while, then refresh once more before giving up.
    asinLookup = scope.launch {
        store.refreshListingsFromServer()
        if (resolveASIN(normalized, store, deepLinks, setLooking, setOpen)) return@launch

        // Twelve polls at 800 ms give about 9.6 seconds after the first refresh for the listing to
        // arrive.
        repeat(12) {
            delay(800)
            if (resolveASIN(normalized, store, deepLinks, setLooking, setOpen)) return@launch
        }
        store.refreshListingsFromServer()
        if (resolveASIN(normalized, store, deepLinks, setLooking, setOpen)) return@launch

        if (findListingByASIN(store, normalized) == null) {
            deepLinks.showASINNotFound = true
        }
        // The spinner is cleared on this give-up path as well.
        setLooking(null)
    }
}

/**
 * An exact, case-insensitive match on the trimmed ASIN wins. Otherwise the first listing whose
 * ASIN contains the search is used; for example, "B01" picks " b01 " over an earlier "XB01Y".
 */
private fun findListingByASIN(store: MarketplaceStore, asin: String): Listing? =
    store.listings.firstOrNull { it.asin.trim().equals(asin, ignoreCase = true) }
        ?: store.listings.firstOrNull { it.asin.trim().contains(asin, ignoreCase = true) }

/**
 * On a match it clears the spinner and dialog, opens the listing, and returns true. On a miss it
 * returns false and changes nothing, so the caller can retry.
 */
private fun resolveASIN(
    asin: String,
    store: MarketplaceStore,
    deepLinks: DeepLinkRouter,
    setLooking: (String?) -> Unit,
    setOpen: (Listing?) -> Unit,
): Boolean {
    val listing = findListingByASIN(store, asin) ?: return false
    setLooking(null)
    deepLinks.showASINNotFound = false
    setOpen(listing)
    return true
}
