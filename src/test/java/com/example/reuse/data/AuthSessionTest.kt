/*
 * Drives AuthSession against the stub through registration, the recovery device, logout, login,
 * the security question and account deletion. After most steps a second AuthSession built on the
 * same context shows what was stored, so each check covers both memory and preferences. Failures
 * must surface as AuthServiceError.Server whose message is the server's error code.
 */
package com.example.reuse.data

import com.example.reuse.l10n.AppLanguage
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.network.AuthService
import com.example.reuse.network.AuthServiceError
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthSessionTest {

    /**
     * Runs a suspending call to completion and returns the error code of the Server error it must
     * throw. Any other outcome, including no throw at all, fails the test.
     */
    private fun serverError(block: suspend () -> Unit): String? =
        assertThrows(AuthServiceError.Server::class.java) { runBlocking { block() } }.message

    @Test
    fun registerConfirmDeviceLogoutAndLoginPersistAcrossRestarts() {
        val name = unique("u")
        val session = AuthSession(app)
        runBlocking { session.register(name, "$name@mail.example", PW, "Austria", "Wien", "W", "dog", "Bello", AppLanguage.En) }
        assertTrue(session.isLoggedIn)
        assertEquals("Austria", session.countryFolder)
        // Registering with En also switched the whole app's language.
        assertEquals(AppLanguage.En, LocalizationStore.language)
        // A new account has no recovery device yet, so the prompt is asked.
        assertTrue(session.showRecoverDevicePrompt)
        assertEquals(PW, session.pendingPasswordForRecoverPrompt)
        // A fresh session reads the same user back, so the registration was persisted.
        assertEquals(session.user, AuthSession(app).user)

        runBlocking { session.confirmRecoverDevice(true) }
        assertFalse(session.showRecoverDevicePrompt)
        assertNull(session.pendingPasswordForRecoverPrompt)
        assertTrue(AuthSession(app).user!!.hasRecoveryDevice)

        session.logout()
        assertFalse(session.isLoggedIn)
        // This session's single logout leaves the epoch at 1.
        assertEquals(1, session.sessionEpoch)
        assertFalse(AuthSession(app).isLoggedIn)

        runBlocking { session.login(name, PW) }
        assertTrue(session.isLoggedIn)
        // The server kept the device, so no prompt this time.
        assertTrue(session.user!!.hasRecoveryDevice)
        assertFalse(session.showRecoverDevicePrompt)
        assertEquals(name, AuthSession(app).user!!.username)
    }

    @Test
    fun recoveryDeviceSecurityQuestionAndAccountDeletion() {
        val session = registeredSession()
        val name = session.user!!.username
        // Enrolling with the password sets hasRecoveryDevice on the live user.
        runBlocking { session.addRecoveryDevice(PW) }
        assertTrue(session.user!!.hasRecoveryDevice)

        // The question must be unlocked with the password before it can be changed.
        runBlocking {
            session.unlockSecurityQuestion(PW)
            session.updateSecurityQuestion(PW, "car", "Käfer")
        }
        assertEquals("car", session.user!!.securityQuestionKey)
        assertEquals("car", AuthSession(app).user!!.securityQuestionKey)

        runBlocking { session.deleteAccount(PW) }
        assertFalse(session.isLoggedIn)
        assertNull(AuthSession(app).user)
        // The account is gone on the server too, so logging in again fails with user_not_found.
        assertEquals("user_not_found", serverError { session.login(name, PW) })
    }

    @Test
    fun failuresLeaveTheSessionAsItWas() {
        val signedOut = AuthSession(app)
        // With no stored user, both calls fail with not_logged_in.
        assertEquals("not_logged_in", serverError { signedOut.addRecoveryDevice(PW) })
        assertEquals("not_logged_in", serverError { signedOut.deleteAccount(PW) })

        val session = registeredSession()
        val user = session.user
        assertEquals("wrong_password", serverError { session.deleteAccount("wrong-pw") })
        // Without an enrolled device the security question stays locked.
        assertEquals("device_not_permitted", serverError { session.updateSecurityQuestion(PW, "car", "x") })
        // Neither failure changed the user or signed the stored session out.
        assertEquals(user, session.user)
        assertTrue(AuthSession(app).isLoggedIn)

        // Declining the prompt clears it and enrols nothing.
        runBlocking { session.confirmRecoverDevice(false) }
        assertFalse(session.showRecoverDevicePrompt)
        assertNull(session.pendingPasswordForRecoverPrompt)
        assertFalse(session.user!!.hasRecoveryDevice)

        // A failed login keeps the user who is already signed in.
        assertEquals("wrong_password", serverError { session.login(user!!.username, "wrong-pw") })
        assertEquals(user, session.user)

        // An enrolment the server refused (the account was deleted meanwhile) marks no device,
        // and the prompt still closes.
        val gone = registeredSession()
        // Deleting through AuthService directly bypasses the session, which still holds the user.
        runBlocking { AuthService().deleteAccount(gone.user!!.username, PW) }
        runBlocking { gone.confirmRecoverDevice(true) }
        assertFalse(gone.showRecoverDevicePrompt)
        assertFalse(gone.user!!.hasRecoveryDevice)
        assertFalse(AuthSession(app).user!!.hasRecoveryDevice)

        // A stored session that can't be read leaves the app signed out.
        app.getSharedPreferences("reuse", 0).edit().putString("reuse.auth.user", "{broken").commit()
        assertFalse(AuthSession(app).isLoggedIn)
    }
}
