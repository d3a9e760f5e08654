/*
 * Checks the Me tab of the full app against data seeded through AuthService before the app starts.
 * The seed is two registered users with one listing each, a rating and a follow linking them, and
 * a response time. The chair belongs to the other user and reaches this profile only as a
 * favourite kept on the device. That favourite is toggled in a MarketplaceStore before signing in
 * and launching. Each waitForText then looks for one of the seeded values on the profile.
 */
package com.example.reuse.ui.profile

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.example.reuse.data.MarketplaceStore
import com.example.reuse.data.app
import com.example.reuse.network.AuthService
import com.example.reuse.ui.auth.appTestRule
import com.example.reuse.ui.auth.launchApp
import com.example.reuse.ui.auth.press
import com.example.reuse.ui.auth.registerOnStub
import com.example.reuse.ui.auth.signIn
import com.example.reuse.ui.auth.uniqueName
import com.example.reuse.ui.auth.waitForText
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    private val rule = createEmptyComposeRule()
    /**
     * Only chain is a JUnit rule. The compose rule is passed into appTestRule, so it runs inside
     * whatever setup that chain applies.
     */
    @get:Rule val chain = appTestRule(rule)

    @Test
    fun profileShowsOwnListingsFavouritesRatingsAndStatsFromTheStub() {
        val me = uniqueName().also { registerOnStub(it) }
        val other = uniqueName().also { registerOnStub(it) }
        val theirs = UUID.randomUUID()
        runBlocking {
            val service = AuthService()
            service.saveListing(mapOf("id" to UUID.randomUUID().toString(), "title" to "Lamp $me", "price" to 5, "sellerUsername" to me, "country" to "Germany", "asin" to "L$me"))
            service.saveListing(mapOf("id" to theirs.toString(), "title" to "Chair $other", "price" to 7, "sellerUsername" to other, "country" to "Germany", "asin" to "C$other"))
            // The rating's tag, review text and listing code come back on the profile through the
            // rating summary and the review text.
            service.addRating(me, other, 4.0, "Pfleglich", "Great seller $other", "L$me")
            service.follow(me, other)
            service.syncResponseTime(me, 12.0)
        }
        // Favourites are kept on the device.
        MarketplaceStore(app).toggleFavorite(theirs)
        signIn(me)
        launchApp()
        rule.press("Me")
        rule.waitForText("Lamp $me")
        rule.waitForText("Chair $other")
        rule.waitForText("★ 4 · 1 ratings")
        rule.waitForText("Great seller $other")
        // The 12.0 synced above is shown as a whole number of minutes.
        rule.waitForText("~12 min")
        rule.waitForText("1")
    }
}
