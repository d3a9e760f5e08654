/*
 * Launches MainActivity under Robolectric against the stub server and checks the tab bar, the
 * saved tab index and both deep-link forms. Each test starts the activity itself with auto-advance
 * off. Time then moves in 16 ms frames with real sleeps so background work can finish, and the
 * tests poll for text instead of waiting for idle. Teardown destroys the activity and restores
 * auto-advance, and a test can call it midway to simulate a restart.
 */
package com.example.reuse

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.reuse.data.PW
import com.example.reuse.data.app
import com.example.reuse.data.saveOnStub
import com.example.reuse.data.unique
import com.example.reuse.l10n.AppLanguage
import com.example.reuse.l10n.L10nDict
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.CurrencyCatalog
import com.example.reuse.network.AuthService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** The app as MainActivity starts it: tabs, their saved selection and deep links. */
// Its own sandbox (the launcher's graphics mode): with the clock driven by hand, Compose roots left
// behind by other classes' tests would keep it from ever being idle.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * An empty rule has no activity of its own; it works with the one that launch builds through
     * Robolectric.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private var activity: ActivityController<MainActivity>? = null

    /**
     * Also called mid-test to end the first run before a relaunch; with no activity launched, the
     * null-checked chain does nothing.
     */
    @After fun close() {
        activity?.pause()?.stop()?.destroy()
        compose.mainClock.autoAdvance = true
    }

    /**
     * Delivers a VIEW intent for the link to the activity that is already running.
     */
    private fun newIntent(link: String) = activity!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

    /**
     * Tab labels are looked up directly in the German dictionary unless another language is given,
     * independent of the current app language.
     */
    private fun tab(key: String, lang: AppLanguage = AppLanguage.De) = L10nDict.string(key, lang)
    /**
     * Resolves in whatever language the app currently has.
     */
    private fun t(key: String) = LocalizationStore.t(key)

    private fun launch(link: String? = null) {
        val intent = Intent(app, MainActivity::class.java)
        if (link != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
        // The loading spinner turns in a delay loop and Compose is never idle while it shows, so the
        // clock moves only where a test says so, and the start-up loading is driven by hand.
        compose.mainClock.autoAdvance = false
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // 3 000 ms at 16 ms a frame is 187 frames of start-up.
        drive(3_000)
    }

    /** A seller registered on the stub without signing this app in. */
    private fun seller(): String = unique("s").also { n ->
        runBlocking { AuthService().register(n, "$n@mail.example", PW, "Germany", "Berlin", "BE", "dog", "Rex", "de") }
    }

    /** Runs [ms] of app and wall-clock time frame by frame, without waiting for Compose to be idle. */
    private fun drive(ms: Long) = repeat((ms / 16).toInt()) {
        // One frame on the Compose clock, then the main looper is drained and 16 ms of real time
        // pass, so work off the main thread can catch up.
        compose.mainClock.advanceTimeByFrame()
        ShadowLooper.idleMainLooper()
        Thread.sleep(16)
    }

    /** Lets the screen draw the frames that follow a tap. */
    private fun settle() { drive(300); compose.waitForIdle() }

    /**
     * Polls for up to 20 s; each poll drives another 300 ms of frames, and a substring match
     * counts.
     */
    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        settle()
        ShadowLooper.idleMainLooper()
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun launchShowsTheSixTabsWithHomeFirstAndTheFeedFromTheStub() {
        val title = unique("Feed ")
        saveOnStub(seller(), title)
        launch()
        // All six tab labels must be on screen, in German.
        for (key in listOf("tab.home", "tab.search", "tab.sell", "tab.messages", "tab.settings", "tab.profile")) {
            assert(compose.onAllNodesWithText(tab(key)).fetchSemanticsNodes().isNotEmpty()) { key }
        }
        waitForText(title)
        // Home is stored as index 0 after a plain launch.
        assertEquals(0, app.getSharedPreferences("reuse", Context.MODE_PRIVATE).getInt("reuse.selectedTab", -1))
    }

    @Test
    fun aTabOpensFromTheBarAndIsSelectedAgainAfterARestart() {
        launch()
        compose.onNodeWithText(tab("tab.messages")).performClick()
        settle()
        // Messages is stored as 3, its place in the tab order home, search, sell, messages.
        assertEquals(3, app.getSharedPreferences("reuse", Context.MODE_PRIVATE).getInt("reuse.selectedTab", -1))
        close()
        launch()
        // After the restart the Messages tab is selected again and, being signed out, shows the
        // sign-in note.
        waitForText(t("messages.needLogin"))
    }

    @Test
    fun aDeepLinkAtLaunchOrToTheRunningActivityOpensThatListing() {
        val asin = CurrencyCatalog.generateASIN()
        val title = unique("Linked ")
        saveOnStub(seller(), title, extra = mapOf("asin" to asin))
        launch("reuse://asin/$asin")
        waitForText(t("listing.asin"))
        assertEquals(2, compose.onAllNodesWithText(title, substring = true).fetchSemanticsNodes().size) // card and detail

        val other = unique("Second ")
        val asin2 = CurrencyCatalog.generateASIN()
        saveOnStub(seller(), other, extra = mapOf("asin" to asin2))
        newIntent("reuse://listing?asin=$asin2")
        drive(3_000)
        waitForText(other)
    }

    @Test
    fun aLinkWithoutAnAsinChangesNothing() {
        // A link with no ASIN leaves the home tab selected, index 0.
        launch("reuse://home")
        settle()
        assertEquals(0, app.getSharedPreferences("reuse", Context.MODE_PRIVATE).getInt("reuse.selectedTab", -1))
    }
}
