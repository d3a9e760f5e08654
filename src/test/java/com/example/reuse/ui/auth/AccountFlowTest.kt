/*
 * Drives the account journeys through the real app UI against the stub server. These cover
 * registration with live username checks and GPS place filling, password validation, and a session
 * surviving activity recreation. They also cover both recovery paths. Accounts come from
 * uniqueName and registerOnStub, so tests share no server state. setAndroidId gives device tests
 * their own identity, and recovery numbers are read from the stub log through stubRecoveryNumbers.
 */
package com.example.reuse.ui.auth

import android.Manifest
import android.app.Application
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.example.reuse.data.AuthSession
import com.example.reuse.data.app
import com.example.reuse.network.AuthService
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class AccountFlowTest {
    /**
     * An empty rule, because each test launches MainActivity itself through launchApp. appTestRule
     * closes those activities before the rule ends.
     */
    private val rule = createEmptyComposeRule()
    @get:Rule val chain = appTestRule(rule)

    /** Robolectric's own Geocoder answers per instance; the helper makes its own instance. */
    @Implements(Geocoder::class)
    class PotsdamGeocoder {
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(Locale.US).apply { countryName = "Germany"; locality = "Potsdam"; adminArea = "Brandenburg" })

        companion object {
            // Geocoder.isPresent is static, so the shadow has to expose it as a JVM static method.
            @JvmStatic @Implementation fun isPresent() = true
        }
    }

    @Test
    @Config(shadows = [PotsdamGeocoder::class])
    fun registerChecksTheNameFillsThePlaceByGpsSignsInAndEnrolsThisDevice() {
        // An already registered name, used to make the screen show Already taken.
        val taken = uniqueName().also { registerOnStub(it) }
        val name = uniqueName()
        // A fresh ANDROID_ID makes this device new to the server, so registration asks whether to
        // enrol it. Answering Yes enrols it as the recovery device.
        setAndroidId("dev-$name")
        // The fine-location permission and a fresh last-known network location let GPS detection
        // finish without a real fix.
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.NETWORK_PROVIDER,
            Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 52.4; longitude = 13.06; time = System.currentTimeMillis() },
        )
        launchApp()
        rule.press("Me")
        rule.press("Create account")
        // The name is checked as it is typed: too short, then taken, then available.
        rule.type("Username *", "ab")
        rule.waitForText("Min. 3 characters")
        rule.type("Username *", taken)
        rule.waitForText("Already taken")
        rule.type("Username *", name)
        rule.waitForText("Available")
        // "car" is the stub's first question; the screen starts on "game" until the list arrives.
        rule.waitForText("What was the name of your first car / vehicle?")
        rule.press("Choose…")
        rule.waitForText("Liechtenstein")
        // Austria is chosen first so the test can see GPS replace it with Germany, after which
        // Austria no longer appears.
        rule.press("Austria")
        rule.press("Detect location via GPS")
        rule.waitForText("Location filled in.")
        rule.waitForText("Germany")
        assertTrue(rule.onAllNodesWithText("Austria").fetchSemanticsNodes().isEmpty())
        rule.type("Email *", "$name@example.org")
        rule.type("Password *", PW)
        rule.type("Repeat password *", PW)
        rule.type("Answer *", "Blue")
        rule.press("Create account")
        rule.press("Yes")
        rule.waitForText("Log out")
        // The stored profile must carry the geocoder's countryName, locality and adminArea as
        // country, city and region.
        val stored = runBlocking { AuthService().fetchUserProfile(name) }
        assertEquals(listOf("Germany", "Potsdam", "Brandenburg"), listOf(stored.country, stored.city, stored.region))
        // Enrolment completes after Yes without the screen waiting for it, so the lookup is polled
        // for up to ten seconds.
        rule.waitUntil(10_000) { runBlocking { AuthService().lookup(name) }.hasRecoveryDevice }
    }

    @Test
    fun registerRefusesBadPasswordsAndMissingFields() {
        val name = uniqueName()
        launchApp()
        rule.press("Me")
        rule.press("Create account")
        rule.type("Username *", name)
        rule.waitForText("Available")
        rule.type("Password *", PW)
        // Mismatched passwords are refused on the screen before any request is sent.
        rule.type("Repeat password *", "${PW}x")
        rule.press("Create account")
        rule.waitForText("Check passwords (min. 6, must match)")
        // Matching passwords reach the stub, which refuses the account without mail and answer.
        rule.type("Repeat password *", PW)
        rule.press("Create account")
        // The server's code missing_fields is shown as it is.
        rule.waitForText("missing_fields")
        // Matching passwords of three characters are still refused on the screen, since six is the
        // minimum.
        rule.type("Password *", "abc")
        rule.type("Repeat password *", "abc")
        rule.press("Create account")
        rule.waitForText("Check passwords (min. 6, must match)")
        // No session was stored, and the name was never registered, so it is still free.
        assertFalse(AuthSession(app).isLoggedIn)
        assertTrue(runBlocking { AuthService().checkUsername(name) }.first)
    }

    @Test
    fun signInKeepsTheSessionAcrossARestartUntilLogout() {
        val name = uniqueName().also { registerOnStub(it) }
        val scenario = launchApp()
        rule.press("Me")
        // The wrong password shows the server's code, and the sign-in form stays for the second
        // try.
        signInThroughScreen(name, "wrong-$PW")
        rule.waitForText("wrong_password")
        signInThroughScreen(name, PW)
        rule.waitForText("Log out")
        // Recreating the activity still shows the username, so the session comes from storage.
        // Logging out clears it.
        scenario.recreate()
        rule.waitForText(name)
        rule.press("Log out")
        rule.waitForText("Sign in")
        assertFalse(AuthSession(app).isLoggedIn)
    }

    @Test
    fun recoverBySecurityAnswerThenSignInWithTheNewPassword() {
        val name = uniqueName().also { registerOnStub(it) }
        launchApp()
        rule.press("Me")
        startRecovery(name)
        rule.press("Security question")
        rule.waitForText("What was the name of your first car / vehicle?")
        // Red does not match the registered answer Blue. The new-password check runs first, and
        // only once the passwords match does the server answer wrong_answer.
        rule.type("Answer *", "Red")
        rule.press("Continue")
        rule.type("New password", "newpw12")
        rule.type("Repeat password", "newpw99")
        rule.press("Save password")
        rule.waitForText("Check passwords (min. 6, must match)")
        rule.type("Repeat password", "newpw12")
        rule.press("Save password")
        rule.waitForText("wrong_answer")
        // Back leaves recovery, so startRecovery can press Forgot password? again.
        rule.press("Back")
        startRecovery(name)
        rule.press("Security question")
        rule.type("Answer *", "Blue")
        rule.press("Continue")
        setNewPassword("newpw12")
        signInThroughScreen(name, "newpw12")
        rule.waitForText("Log out")
    }

    @Test
    fun recoverByTheRecoveryDeviceNumberThenSignInWithTheNewPassword() {
        val name = uniqueName().also { registerOnStub(it) }
        // The device id set before setRecoverDevice is the one enrolled, so this app instance is
        // the recovery device.
        setAndroidId("dev-$name")
        runBlocking { AuthService().setRecoverDevice(name, PW) }
        launchApp()
        rule.press("Me")
        // The first pass picks a wrong number: the first two-digit value shown on screen that
        // differs from the right one, which leads to wrong_number. The second pass picks the right
        // number.
        pickDeviceNumber(name) { right -> (10..99).first { it != right && rule.onAllNodesWithText("$it").fetchSemanticsNodes().isNotEmpty() } }
        rule.type("New password", "newpw12")
        rule.type("Repeat password", "newpw12")
        rule.press("Save password")
        rule.waitForText("wrong_number")
        rule.press("Back")
        pickDeviceNumber(name) { it }
        setNewPassword("newpw12")
        signInThroughScreen(name, "newpw12")
        rule.waitForText("Log out")
    }

    private fun signInThroughScreen(name: String, password: String) {
        rule.type("Username", name)
        rule.type("Password", password)
        rule.press("Login")
    }

    private fun startRecovery(name: String) {
        rule.press("Forgot password?")
        rule.type("Username or email", name)
        rule.press("Continue")
        rule.waitForText("Choose recovery method")
    }

    /**
     * choose receives the right number from the log and returns the label to press.
     */
    private fun pickDeviceNumber(name: String, choose: (right: Int) -> Int) {
        startRecovery(name)
        // The log count taken before the challenge lets the wait notice the new line this
        // challenge adds. Its last entry is the right number.
        val seen = stubRecoveryNumbers(name).size
        rule.press("Via recovery device", substring = true)
        rule.waitForText("Which number belongs to this device?")
        rule.waitUntil(10_000) { stubRecoveryNumbers(name).size > seen }
        rule.press("${choose(stubRecoveryNumbers(name).last())}")
        rule.press("Continue")
    }

    private fun setNewPassword(password: String) {
        rule.type("New password", password)
        rule.type("Repeat password", password)
        rule.press("Save password")
        // A successful reset asks the user to sign in, and Go to login returns to the form that
        // signInThroughScreen fills next.
        rule.waitForText("Password changed. Please sign in.")
        rule.press("Go to login")
    }
}
