/*
 * Compose tests of the home feed against the stub server. Every listing title starts with a token
 * unique to the test instance, and the feed is searched for that token so other data on the stub
 * cannot interfere. The tests cover the feed layout (two cards per row, newest first, home country
 * only), favourites, opening a listing and coming back, the filter sheet's country switch,
 * category chips, the empty state with its reset, and the store's own country and category
 * filtering.
 */
package com.example.reuse.ui.home

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.example.reuse.data.AuthSession
import com.example.reuse.data.app
import com.example.reuse.data.registeredSession
import com.example.reuse.data.unique
import com.example.reuse.l10n.CategoryL10n
import com.example.reuse.model.CategoryCatalog
import com.example.reuse.ui.listing.debounce
import com.example.reuse.ui.listing.newAccount
import com.example.reuse.ui.listing.postListing
import com.example.reuse.ui.listing.press
import com.example.reuse.ui.listing.show
import com.example.reuse.ui.listing.shows
import com.example.reuse.ui.listing.storeFor
import com.example.reuse.ui.listing.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Titles are posted as "$token x"; the English screen shows them as "$token x EN".
     */
    private val token = unique("Home")

    private fun search(text: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        // The typed text reaches the store only after the debounce, so every search waits it out.
        rule.debounce()
    }

    /**
     * The top edge of a card's title, used to tell which row a card sits in.
     */
    private fun top(title: String) = rule.onNodeWithText("$token $title EN").fetchSemanticsNode().boundsInRoot.top

    @Test
    fun feedShowsRowsOfTwoNewestFirstInTheHomeCountry() {
        val de = newAccount()
        postListing(de, "$token a")
        Thread.sleep(1100) // the stub dates listings to the second
        postListing(de, "$token b")
        val c = postListing(de, "$token c")
        postListing(newAccount(), "$token f", country = "France")
        val auth = registeredSession()
        // With refresh false, the store is not preloaded from the server before the screen is
        // shown.
        val store = storeFor(auth, refresh = false)
        rule.show(store, auth) { HomeScreen {} }

        search(token)
        rule.waitForText("$token c EN")
        assertFalse(rule.shows("$token f EN")) // newest of all, it would share the first row
        // b and c share the first row, equal within half a pixel; a, the oldest, falls to the next
        // row.
        assertEquals(top("b"), top("c"), 0.5f)
        // Scrolls the first scrollable container until a is in view; the call fails if no such
        // node exists.
        rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("$token a EN"))
        assertTrue(top("a") > top("b"))

        // The only clickable inside c's card is its heart.
        rule.onNode(hasClickAction() and hasAnyAncestor(hasText("$token c EN"))).performClick()
        assertTrue(store.isFavorite(c))
        // Opens the detail screen, waits for its English description, then goes back with the
        // arrow.
        rule.press("$token a EN")
        rule.waitForText("$token a text EN")
        rule.press("←")

        // The filter sheet's country switch lets the other country's listing in.
        rule.press("Filter")
        // The first toggle in the sheet is the home-country switch; clicking it turns the
        // restriction off.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.waitForIdle()
        // performScrollToNode fails if the French listing never appears, so this line is the
        // assertion.
        rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("$token f EN"))
    }

    @Test
    fun aChipOrTheSearchNarrowsTheFeedAndNoMatchShowsTheEmptyState() {
        val de = newAccount()
        postListing(de, "$token bike")
        // The phone gets a different category from the bike's default one.
        postListing(de, "$token phone", categoryId = "elektronik")
        val auth = registeredSession()
        val store = storeFor(auth)
        var sell = false
        rule.show(store, auth) { HomeScreen { sell = true } }

        search(token)
        rule.waitForText("$token phone EN")
        assertTrue(rule.shows("Latest listings"))
        val root = CategoryL10n.nodeName(CategoryCatalog.roots[0])
        // Per the assertions, the bike's default category lies under the first root and the
        // phone's does not.
        rule.press(root)
        rule.waitUntil { !rule.shows("$token phone EN") }
        assertTrue(rule.shows("$token bike EN"))
        assertEquals(2, rule.onAllNodesWithText(root).fetchSemanticsNodes().size)

        rule.onNode(hasSetTextAction()).performTextReplacement("zz$token")
        // Before the debounce has run, the feed still shows the old search.
        assertTrue(rule.shows("$token bike EN"))
        rule.debounce()
        rule.waitForText("No listings")
        // The empty state's publish button calls HomeScreen's callback.
        rule.press("Publish listing")
        assertTrue(sell)
        // Reset clears both the category and the committed search.
        rule.press("Reset")
        assertEquals(null, store.selectedCategoryId)
        assertEquals("", store.committedSearchText)
        rule.waitForText("Latest listings")
    }

    @Test
    fun countryAndCategoryRules() {
        val id = postListing(newAccount(), "$token ride", categoryId = "auto-rad-boot.motorraeder.2")
        postListing(newAccount(), "$token part", categoryId = "auto-rad-boot.motorraeder-teile.1")
        postListing(newAccount(), "$token velo", country = "France")
        val store = storeFor(AuthSession(app))
        store.committedSearchText = token
        // Country matching ignores case; without a country (a guest) nothing is narrowed.
        assertEquals(3, store.filteredListings(null).size)
        // "germany" in lowercase still matches listings saved as Germany.
        assertEquals(2, store.filteredListings("germany").size)
        store.searchHomeCountryOnly = false
        // With home-country-only off, the country passed in no longer narrows the feed.
        assertEquals(3, store.filteredListings("Germany").size)
        // A category holds its descendants but not a sibling that shares its prefix.
        store.selectCategory("auto-rad-boot.motorraeder")
        assertEquals(listOf(id), store.filteredListings(null).map { it.id })
    }
}
