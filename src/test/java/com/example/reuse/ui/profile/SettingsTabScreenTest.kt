/*
 * Exercises the Settings tab of the launched app. It covers the language and wallpaper choices
 * persisting across a restart, and account-type change and account deletion gated by a password.
 * It also covers the recovery-device rules for the security question, the history of deleted chats
 * and listings, and the text mapping in mapDeviceError. Users are registered on the server and
 * signed in before launch. Results are checked on screen and read back through AuthService,
 * AuthSession or the preference stores' init. Several password fields share one label, so type
 * picks the right one by the index fields below.
 */
package com.example.reuse.ui.profile

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.example.reuse.data.AppBackgroundMode
import com.example.reuse.data.AppWallpaper
import com.example.reuse.data.AuthSession
import com.example.reuse.data.BackgroundPreference
import com.example.reuse.data.MarketplaceStore
import com.example.reuse.data.app
import com.example.reuse.l10n.AppLanguage
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.network.AuthService
import com.example.reuse.ui.auth.PW
import com.example.reuse.ui.auth.appTestRule
import com.example.reuse.ui.auth.launchApp
import com.example.reuse.ui.auth.press
import com.example.reuse.ui.auth.registerOnStub
import com.example.reuse.ui.auth.setAndroidId
import com.example.reuse.ui.auth.signIn
import com.example.reuse.ui.auth.type
import com.example.reuse.ui.auth.uniqueName
import com.example.reuse.ui.auth.waitForText
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTabScreenTest {
    private val rule = createEmptyComposeRule()
    @get:Rule val chain = appTestRule(rule)

    /** The screen has one "Password to confirm" field per account action, in this order. */
    private val accountTypeField = 0
    private val recoveryField = 1
    private val securityField = 2
    private val deleteField = 3

    /**
     * Signs in before launchApp so the app starts with a logged-in session, then switches to the
     * Settings tab.
     */
    private fun openSettingsSignedIn(name: String) {
        signIn(name)
        launchApp()
        rule.press("Settings")
    }

    @Test
    fun languageRelabelsTheAppAndStaysAfterARestartAndCutoutWallpaperIsKept() {
        // Starts the app in German, so the Settings tab carries its German label until English is
        // chosen.
        val scenario = launchApp(AppLanguage.De)
        rule.press("Einst.")
        rule.press("English (US)")
        rule.waitForText("Me")
        rule.waitForText("App language")
        // Re-reading the store from app storage shows the choice was written through, not only
        // held in memory.
        LocalizationStore.init(app)
        assertEquals(AppLanguage.En, LocalizationStore.language)
        // Recreating the activity checks that the English labels survive a restart.
        scenario.recreate()
        rule.waitForText("Me")

        rule.press("Fit Cutout (screen)")
        rule.press("Wood")
        // As with the language, init re-reads the saved mode and wallpaper from storage before the
        // asserts.
        BackgroundPreference.init(app)
        assertEquals(AppBackgroundMode.Cutout, BackgroundPreference.mode)
        assertEquals(AppWallpaper.Wood, BackgroundPreference.wallpaper)
    }

    @Test
    fun businessAccountTypeNeedsTheRightPassword() {
        val name = uniqueName().also { registerOnStub(it) }
        openSettingsSignedIn(name)
        rule.press("Business")
        // The wrong attempt comes first. The server's error code is shown unchanged, and the
        // stored account type stays private.
        rule.type("Password to confirm", "wrong-$PW", accountTypeField)
        rule.press("Save account type")
        rule.waitForText("wrong_password")
        assertEquals("private", runBlocking { AuthService().fetchUserProfile(name) }.accountType)
        rule.type("Password to confirm", PW, accountTypeField)
        rule.press("Save account type")
        // The Business chip already shows that text before saving. Success is therefore a second
        // node reading Business.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Business").fetchSemanticsNodes().size == 2 }
        assertEquals("business", runBlocking { AuthService().fetchUserProfile(name) }.accountType)
        // The local session's user is updated as well as the server profile.
        assertTrue(AuthSession(app).user!!.isBusiness)
    }

    @Test
    fun securityQuestionChangesOnlyFromTheRecoveryDevice() {
        val name = uniqueName().also { registerOnStub(it) }
        // The Android ID the app sees is set per user, so this device is the one saved as recovery
        // device below.
        setAndroidId("dev-$name")
        openSettingsSignedIn(name)
        rule.waitForText("No recovery device yet")
        rule.type("Password to confirm", PW, recoveryField)
        rule.press("Save as recovery device")
        // Current: appears only once a recovery device is stored. It is matched as a substring
        // because more text follows the label.
        rule.waitForText("Current:", substring = true)
        assertTrue(runBlocking { AuthService().lookup(name) }.hasRecoveryDevice)

        rule.type("Password to confirm", PW, securityField)
        rule.press("Continue")
        rule.press("What was the name of your first pet?")
        rule.type("New answer", "Rex")
        rule.press("Save")
        rule.waitForText("Security question updated.")
        // Choosing the pet question stores the key dog on the server.
        assertEquals("dog", runBlocking { AuthService().lookup(name) }.securityQuestionKey)

        // Another device: both the question and the deletion are refused with the device error.
        setAndroidId("other-$name")
        rule.type("Password to confirm", PW, securityField)
        rule.press("Continue")
        rule.waitForText("Only possible from your recovery device", substring = true)
        rule.type("Password to confirm", PW, deleteField)
        rule.press("Delete account")
        rule.press("Delete")
        rule.waitForText("You cannot delete with this device", substring = true)
        // The user still exists on the server, so the refused deletion left the account in place.
        assertEquals(name, runBlocking { AuthService().lookup(name) }.username)
    }

    @Test
    fun deleteAccountNeedsThePasswordAndEndsTheSession() {
        val name = uniqueName().also { registerOnStub(it) }
        openSettingsSignedIn(name)
        rule.type("Password to confirm", "wrong-$PW", deleteField)
        rule.press("Delete account")
        // Delete account is followed by a second Delete press, and only that second press sends
        // the request.
        rule.press("Delete")
        rule.waitForText("wrong_password")
        assertTrue(AuthSession(app).isLoggedIn)
        rule.type("Password to confirm", PW, deleteField)
        rule.press("Delete account")
        rule.press("Delete")
        // The Account type label disappearing marks that the settings content is gone after
        // deletion.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Account type").fetchSemanticsNodes().isEmpty() }
        assertFalse(AuthSession(app).isLoggedIn)
        // Looking the user up now fails, which shows the account was removed on the server.
        assertTrue(runCatching { runBlocking { AuthService().lookup(name) } }.isFailure)
    }

    @Test
    fun historyListsADeletedChatAndADeletedListing() {
        val me = uniqueName().also { registerOnStub(it) }
        val other = uniqueName().also { registerOnStub(it) }
        // Logs in on a session object without the UI, so the store below can act as this user.
        val session = AuthSession(app).also { runBlocking { it.login(me, PW) } }
        runBlocking {
            AuthService().saveListing(mapOf("id" to UUID.randomUUID().toString(), "title" to "Lamp $me", "sellerUsername" to me, "country" to "Germany", "asin" to "L$me"))
            AuthService().saveListing(mapOf("id" to UUID.randomUUID().toString(), "title" to "Chair $other", "sellerUsername" to other, "country" to "Germany", "asin" to "C$other"))
        }
        val store = MarketplaceStore(app)
        // The store needs the current user and the server's listings before it can open a chat on
        // the other user's listing.
        store.syncCurrentUser(session.user)
        runBlocking { store.refreshListingsFromServer() }
        val chat = store.startOrOpenChat(store.listings.first { it.asin == "C$other" })!!
        store.sendMessage("Still there?", chat.id)
        // The chat and then the listing are deleted through the store, so both end up in the
        // history the Settings tab lists.
        store.deleteChat(chat.id)
        runBlocking { store.deleteListing(store.listings.first { it.asin == "L$me" }) }

        launchApp()
        rule.press("Settings")
        // A deleted chat is listed as the listing title and the partner's name.
        rule.waitForText("Chair $other · $other")
        rule.waitForText("2 messages", substring = true)
        rule.waitForText("Lamp $me")
        // A deleted listing shows its ASIN beside the title.
        rule.waitForText("ASIN L$me", substring = true)
    }

    @Test
    fun deviceErrorsNameTheRecoveryDeviceAndOtherMessagesPassThrough() {
        val session = AuthSession(app)
        // Fixes English so the mapped texts are predictable.
        LocalizationStore.applyLanguage(AppLanguage.En)
        // Text after the colon in device_not_permitted is put in parentheses. So
        // device_not_permitted:X becomes the sentence ending in (X), and device_not_permitted
        // alone becomes the bare sentence. Other codes such as wrong_password come back unchanged.
        assertEquals("Only possible from your recovery device (Pixel).", mapDeviceError(session, "device_not_permitted:Pixel"))
        assertEquals("Only possible from your recovery device", mapDeviceError(session, "device_not_permitted"))
        assertEquals("wrong_password", mapDeviceError(session, "wrong_password"))
    }
}
