/*
 * Composes UserPublicProfileScreen and SellerProfileScreen directly with a lazily built
 * MarketplaceStore. It checks what they show for accounts seeded on the server: rating summary,
 * counts, response time, listings, and reviews behind All ratings. It also checks the error state
 * for an unknown name and navigation from a reviewer's name. Each test registers fresh accounts
 * through account(), so counts such as followers and ratings start at zero.
 */
package com.example.reuse.ui.profile

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.reuse.R
import com.example.reuse.data.MarketplaceStore
import com.example.reuse.data.app
import com.example.reuse.data.registeredSession
import com.example.reuse.data.saveOnStub
import com.example.reuse.data.unique
import com.example.reuse.model.CategoryCatalog
import com.example.reuse.model.RatingTag
import com.example.reuse.model.SellDraft
import com.example.reuse.network.AuthService
import com.example.reuse.network.AuthServiceError
import com.example.reuse.ui.components.drawableBytes
import com.example.reuse.ui.auth.waitForText
import com.example.reuse.ui.components.setAppContent
import com.example.reuse.ui.listing.SellerProfileScreen
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserPublicProfileScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * by lazy creates the store on first use inside a test rather than when the class is built.
     */
    private val store by lazy { MarketplaceStore(app) }

    /**
     * Registers a new account and returns only its name; the session itself is dropped.
     */
    private fun account() = registeredSession().user!!.username

    /**
     * Shows the public profile for username inside the app's content setup with this store; onBack
     * does nothing.
     */
    private fun open(username: String) = rule.setAppContent(store) { UserPublicProfileScreen(username, onBack = {}) }

    @Test
    fun publicProfileShowsRatingReviewsResponseTimeAndListings() {
        val seller = account()
        val buyer = account()
        saveOnStub(seller, "Lamp$seller")
        runBlocking {
            AuthService().addRating(seller, buyer, 4.0, RatingTag.Pfleglich.rawValue, "Great $buyer", "")
            AuthService().syncResponseTime(seller, 12.0)
            // The store is refreshed after saving so the seller's listing is in it when the screen
            // reads it.
            store.refreshListingsFromServer()
        }
        open(seller)
        rule.waitForText("★ 4 · 1 ratings")
        rule.onNodeWithText("Listings 1 · Followers 0").assertExists()
        rule.onNodeWithText("Response ~12 min").assertExists()
        rule.onNodeWithText("Lamp$seller").assertExists()
        // Reviews stay hidden until All ratings is pressed.
        rule.onNodeWithText("Great $buyer").assertDoesNotExist()
        rule.onNodeWithText("All ratings").performClick()
        rule.onNodeWithText("Great $buyer").assertExists()
        // The Pfleglich tag's raw value is shown by its English label.
        rule.onNodeWithText("Careful").assertExists()
        rule.onNodeWithText(buyer).assertExists()
    }

    @Test
    fun anUnknownUserShowsTheErrorState() {
        open(unique("nobody"))
        // An unknown name shows the network error's message rather than a separate not-found text.
        rule.waitForText(AuthServiceError.Network.message!!)
    }

    @Test
    fun followingShowsTheFollowerCountTheStubReturns() {
        val seller = account()
        // Each follow returns the new follower count, so two followers give 1 and then 2.
        val counts = listOf(account(), account()).map { runBlocking { AuthService().follow(seller, it) }.followerCount }
        assertEquals(listOf(1, 2), counts)
        open(seller)
        rule.waitForText("Listings 0 · Followers 2")
    }

    @Test
    fun sellerProfileListsTheSellersListingsAndOpensOne() {
        // The first child of the first root serves as a valid category for the draft.
        val leaf = CategoryCatalog.roots[0].children[0]
        val title = unique("Desk")
        val draft = SellDraft(title = title, priceText = "5", categoryId = leaf.id, photoDatas = listOf(drawableBytes(R.drawable.wp_rose)))
        // The listing is published through the store, and the test asserts a non-null result. This
        // makes it available to store.seller below.
        val listing = store.publish(draft, sellerCountry = "Germany")!!
        var opened: UUID? = null
        // onOpenListing records the id, so the click can be checked without any navigation.
        rule.setAppContent(store) { SellerProfileScreen(store.seller(listing)!!, onBack = {}, onOpenListing = { opened = it }) }
        rule.onNodeWithText("Listings (1)").assertExists()
        rule.onNodeWithText(title).performClick()
        assertEquals(listing.id, opened)
    }

    // ---- the rules these jobs rest on: RatingStars' rounding, tags, reviewers

    @Test
    fun averagesRoundToOneDecimalAndTagsShowTheirLabelOrRawText() {
        val seller = account()
        val (a, b) = account() to account()
        runBlocking {
            AuthService().addRating(seller, a, 4.0, RatingTag.Zerstörerisch.rawValue, "", "")
            AuthService().addRating(seller, b, 3.5, "Mystery tag", "Odd $b", "")
        }
        open(seller)
        // (4 + 3.5) / 2 = 3.75 shows as 3.8; whole stars show without decimals.
        rule.waitForText("★ 3.8 · 2 ratings")
        rule.onNodeWithText("All ratings").performClick()
        // Single ratings show as given: 4 without decimals, 3.5 with one.
        rule.onNodeWithText("★ 4").assertExists()
        rule.onNodeWithText("★ 3.5").assertExists()
        rule.onNodeWithText("Destructive").assertExists()
        // A tag text that matches no known tag is shown raw.
        rule.onNodeWithText("Mystery tag").assertExists()
        // A reviewer's name opens their own profile.
        rule.onNodeWithText(b).performScrollTo().performClick()
        // b has no ratings of their own, so the summary reads zero once their profile opens.
        rule.waitForText("★ 0 · 0 ratings")
        rule.onNodeWithText(b).assertExists()
    }
}
