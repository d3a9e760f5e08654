/*
 * Hosts RatingSheet in a composable that swaps to the target's UserPublicProfileScreen once the
 * sheet has closed after onDone. This way a submitted rating can be checked on the refreshed
 * profile. The star value is set through the slider's SetProgress semantics action. sheetOpen and
 * done are test fields changed by the sheet's callbacks, which lets the tests assert what the
 * sheet reported.
 */
package com.example.reuse.ui.rating

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.example.reuse.data.AuthSession
import com.example.reuse.data.MarketplaceStore
import com.example.reuse.data.app
import com.example.reuse.data.registeredSession
import com.example.reuse.network.AuthService
import com.example.reuse.ui.auth.waitForText
import com.example.reuse.ui.components.setAppContent
import com.example.reuse.ui.profile.UserPublicProfileScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RatingSheetTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Held in Compose state, so the host recomposes when onDismiss closes the sheet.
     */
    private var sheetOpen by mutableStateOf(true)
    /**
     * Counts onDone calls. It is a plain Int, so it only affects what is shown when the sheetOpen
     * change triggers a recomposition.
     */
    private var done = 0

    /** The sheet for [target] from the signed-in [me]; once it is done, the target's profile opens. */
    private fun rate(target: String, me: AuthSession) = rule.setAppContent(MarketplaceStore(app), me) {
        if (sheetOpen) {
            RatingSheet(target, me.user!!.username, onDismiss = { sheetOpen = false }, onDone = { done++ })
        } else if (done > 0) {
            UserPublicProfileScreen(target, onBack = {})
        }
    }

    private fun stars(value: Float) =
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    /**
     * The submit button can be below the visible area, so it is scrolled into view first.
     */
    private fun submit() = rule.onNodeWithText("Submit rating").performScrollTo().performClick()

    @Test
    fun ratingThroughTheSheetShowsOnTheRefreshedProfile() {
        val seller = registeredSession().user!!.username
        val me = registeredSession()
        // Both ends of the app's scale (0.5 to 10) are taken.
        runBlocking { AuthService().addRating(seller, registeredSession().user!!.username, 0.5, "Naja", "", "") }
        rate(seller, me)
        stars(8.5f)
        rule.onNodeWithText("Careful").performScrollTo().performClick()
        // The review text is the sheet's only field that accepts text input.
        rule.onNode(hasSetTextAction()).performScrollTo().performTextReplacement("Kind $seller")
        submit()
        // The new average of 0.5 and 8.5 and the new review.
        rule.waitForText("★ 4.5 · 2 ratings")
        rule.onNodeWithText("All ratings").performClick()
        rule.onNodeWithText("★ 8.5").assertExists()
        rule.onNodeWithText("★ 0.5").assertExists()
        rule.onNodeWithText("Kind $seller").assertExists()
        rule.onNodeWithText("Careful").assertExists()
        rule.onNodeWithText(me.user!!.username).assertExists()
    }

    // ---- the rules the sheet rests on

    @Test
    fun theSliderSnapsToHalfStars() {
        rate(registeredSession().user!!.username, registeredSession())
        // The slider starts at 5.
        rule.onNodeWithText("5").assertExists()
        // Values snap to the nearest half star. 3.26 and 3.74 both go to 3.5, since 3.74 is 0.24
        // from 3.5 and 0.26 from 4. 0.1 rises to the lower end of 0.5, and whole values show
        // without decimals.
        for ((value, shown) in listOf(3.26f to "3.5", 3.74f to "3.5", 0.1f to "0.5", 4f to "4")) {
            stars(value)
            rule.onNodeWithText(shown).assertExists()
        }
    }

    @Test
    fun aRejectedRatingKeepsTheSheetOpenWithTheServersReason() {
        val me = registeredSession()
        // Rating oneself is refused by the server.
        rate(me.user!!.username, me)
        // Submits with the default value. The server's refusal code is shown unchanged.
        submit()
        rule.waitForText("cannot_rate_self")
        assertEquals(0, done)
        // A refusal calls neither onDone nor onDismiss.
        assertEquals(true, sheetOpen)
        rule.onNodeWithText("Submit rating").assertExists()
        rule.onNodeWithText("Cancel").performScrollTo().performClick()
        // Lets the click's callback run before sheetOpen is read.
        rule.waitForIdle()
        assertEquals(false, sheetOpen)
    }
}
