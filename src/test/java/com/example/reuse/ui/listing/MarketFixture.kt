/*
 * Shared helpers for the ui tests, built on the stub server: they create accounts, post listings
 * with texts in three languages, and build stores synced to a user. They also compose screens
 * under the store and auth locals, and they wait for, press and type into nodes with 15-second
 * timeouts. Because signing in applies the account's language, storeFor and switchTo both force
 * English again; the tests' "EN" titles rely on this.
 */
package com.example.reuse.ui.listing

import android.graphics.Bitmap
import android.os.Looper
import android.util.Base64
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.reuse.data.AuthSession
import com.example.reuse.data.MarketplaceStore
import com.example.reuse.data.PW
import com.example.reuse.data.app
import com.example.reuse.data.registeredSession
import com.example.reuse.data.saveOnStub
import com.example.reuse.l10n.AppLanguage
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.Listing
import com.example.reuse.ui.LocalAuthSession
import com.example.reuse.ui.LocalMarketplaceStore
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Accounts, listings and screens on the running stubs/ server, shared by the ui tests (see data/StubFixture). */
internal fun newAccount(): String = registeredSession().user!!.username

/**
 * Order matters: log out, log in as the other user, sync the store to that user, then apply
 * English again.
 */
internal fun AuthSession.switchTo(name: String, store: MarketplaceStore) {
    logout()
    runBlocking { login(name, PW) }
    store.syncCurrentUser(user)
    LocalizationStore.applyLanguage(AppLanguage.En) // signing in applies the account's language (De)
}

/**
 * A 4×4 bitmap compressed as PNG and base64-encoded without line breaks, used as a listing photo.
 */
internal fun pngBase64(): String = ByteArrayOutputStream().also {
    Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
}.toByteArray().let { Base64.encodeToString(it, Base64.NO_WRAP) }

/** A listing saved on the stub with its texts in three languages; returns its id. */
internal fun postListing(
    seller: String,
    title: String,
    country: String = "Germany",
    categoryId: String = "auto-rad-boot.fahrraeder",
    price: Double = 120.0,
    photos: Int = 0,
): UUID = saveOnStub(seller, title, price, categoryId, "Sehr gut", country, extra = mapOf(
    "titleDe" to "$title DE", "titleEn" to "$title EN", "titleEs" to "$title ES", "description" to "$title text",
    "descriptionDe" to "$title Text", "descriptionEn" to "$title text EN", "descriptionEs" to "$title texto",
    "sourceLanguage" to "de", "isNegotiable" to true, "imagesBase64" to List(photos) { pngBase64() },
))

/** A store synced with the session's user and the stub's listings, the app in English. */
internal fun storeFor(auth: AuthSession, refresh: Boolean = true): MarketplaceStore {
    // English is applied before the store is created and synced.
    LocalizationStore.applyLanguage(AppLanguage.En)
    return MarketplaceStore(app).also {
        it.syncCurrentUser(auth.user)
        // With refresh off, the store has no listings until something else loads them.
        if (refresh) runBlocking { it.refreshListingsFromServer() }
    }
}

/** Lets the store's search debounce run out. */
internal fun ComposeContentTestRule.debounce() {
    // Advances the main looper by four seconds of virtual time so the pending debounce runs;
    // waitForIdle then lets Compose settle.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
    waitForIdle()
}

/**
 * Throws if the store does not hold the listing.
 */
internal fun MarketplaceStore.byId(id: UUID): Listing = listing(id)!!

/**
 * Unlike setAppContent, this provides only the store and the auth session.
 */
internal fun ComposeContentTestRule.show(store: MarketplaceStore, auth: AuthSession, content: @Composable () -> Unit) =
    setContent { CompositionLocalProvider(LocalMarketplaceStore provides store, LocalAuthSession provides auth, content = content) }

/**
 * Polls until at least one node shows the text; after 15 s the wait throws.
 */
internal fun ComposeContentTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * Checks once, with no waiting.
 */
internal fun ComposeContentTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/**
 * Scrolls the node into view where possible; runCatching ignores nodes that are not inside a
 * scrollable container.
 */
private fun SemanticsNodeInteraction.scrolled() = apply { runCatching { performScrollTo() } }

/** Clicks the first clickable node showing [text]. */
internal fun ComposeContentTestRule.press(text: String, substring: Boolean = false) {
    // Waits until a clickable node with the text exists, then clicks the first one and lets the UI
    // settle.
    waitUntil(15_000) { onAllNodes(hasText(text, substring) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(hasText(text, substring) and hasClickAction())[0].scrolled().performClick()
    waitForIdle()
}

internal fun ComposeContentTestRule.type(label: String, value: String) {
    // The label is matched as text of the editable node itself; the first match gets its whole
    // text replaced.
    waitUntil(15_000) { onAllNodes(hasText(label) and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(hasText(label) and hasSetTextAction())[0].performTextReplacement(value)
    waitForIdle()
}
