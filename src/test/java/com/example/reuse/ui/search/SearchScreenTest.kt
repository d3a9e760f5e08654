/*
 * Drives SearchScreen against listings posted by a fresh seller whose titles share a unique token,
 * so the tests can pick out their own results among others on the server. The first test covers
 * the delayed search and clearing back to the root categories. The second covers drilling into a
 * category and opening a result. The third calls the store's filter directly to check description,
 * category path and ASIN matching. Titles appear on screen with an EN suffix, so expected texts
 * add it.
 */
package com.example.reuse.ui.search

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.example.reuse.data.registeredSession
import com.example.reuse.data.unique
import com.example.reuse.l10n.CategoryL10n
import com.example.reuse.model.CategoryCatalog
import com.example.reuse.ui.listing.byId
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
class SearchScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * JUnit builds a new instance per test, so each test gets its own token and seller.
     */
    private val token = unique("Find")
    private val seller = newAccount()

    /**
     * Replaces the text in the single text field, the search box.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)

    @Test
    fun typingListsTheMatchesAfterTheDebounceAndClearingShowsTheRoots() {
        val lamp = postListing(seller, "$token lamp")
        postListing(seller, "$token lamp2")
        val auth = registeredSession()
        val store = storeFor(auth)
        rule.show(store, auth) { SearchScreen() }

        type(token)
        rule.waitForText("Search starts 4 sec after last input…")
        // Before the delay runs out, no results are listed, only the waiting hint.
        assertFalse(rule.shows("$token lamp EN"))
        rule.debounce()
        rule.waitForText("$token lamp2 EN")
        assertTrue(rule.shows("$token lamp EN"))
        assertFalse(rule.shows("Search starts 4 sec after last input…"))

        // Searching by one listing's ASIN in lower case narrows the results to that listing alone.
        type(store.byId(lamp).asin.lowercase())
        rule.debounce()
        rule.waitUntil { !rule.shows("$token lamp2 EN") }
        assertTrue(rule.shows("$token lamp EN"))

        // The clickable node inside the search field empties the query, after which the root
        // categories come back.
        rule.onNode(hasClickAction() and hasAnyAncestor(hasSetTextAction())).performClick()
        rule.waitForText(CategoryL10n.nodeName(CategoryCatalog.roots[0]))
    }

    @Test
    fun drillingIntoACategoryListsItsListingsAndAResultOpensTheListing() {
        postListing(seller, "$token phone", categoryId = "elektronik")
        postListing(seller, "$token bike")
        val auth = registeredSession()
        val store = storeFor(auth)
        rule.show(store, auth) { SearchScreen() }

        val electronics = CategoryL10n.nodeName(CategoryCatalog.roots[1])
        rule.press(electronics)
        rule.press("All in \"$electronics\"")
        // Back is sent through the activity's dispatcher, as a system back press would be.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        // Other tests' listings of the same second may stand above it.
        rule.waitUntil(15_000) { rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        // Scrolls the results until the phone is in view, since other listings may come first.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("$token phone EN"))
        // The bike is outside the category, so it is not listed.
        assertFalse(rule.shows("$token bike EN"))
        rule.press("$token phone EN")
        // Opening a result shows the listing's description text.
        rule.waitForText("$token phone text EN")
    }

    @Test
    fun searchMatchesDescriptionCategoryPathAndAsinRules() {
        val phone = postListing(seller, "$token phone", categoryId = "elektronik")
        val bike = postListing(seller, "$token bike")
        val store = storeFor(registeredSession())
        // Sets the committed text directly, bypassing the delay, and returns the ids that
        // getFilteredListings yields.
        fun found(q: String) = store.apply { committedSearchText = q }.getFilteredListings().map { it.id }
        // Only this test's two listings are compared, since others may match as well; the
        // description text matches the phone alone.
        assertEquals(listOf(phone), found("$token phone text EN").filter { it == phone || it == bike })
        // A listing is found by searching for its own category path label.
        assertTrue(found(store.byId(bike).categoryPathLabel).contains(bike))
        // An exact ASIN (any case, spaces around it) returns that listing alone, whatever the category.
        store.selectCategory("elektronik")
        assertEquals(listOf(bike), found(" ${store.byId(bike).asin.lowercase()} "))
    }
}
