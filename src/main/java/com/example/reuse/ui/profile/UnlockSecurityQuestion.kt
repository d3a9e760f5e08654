/*
 * Checks the entered password with the session to unlock security-question editing, reporting
 * busy, error and unlocked flags as Compose state.
 */
package com.example.reuse.ui.profile

import androidx.compose.runtime.MutableState
import com.example.reuse.data.AuthSession

suspend fun unlockSecurityQuestion(
    session: AuthSession,
    sqBusy: MutableState<Boolean>,
    sqError: MutableState<String?>,
    sqPassword: MutableState<String>,
    sqUnlocked: MutableState<Boolean>,
) {
    sqBusy.value = true
    try {
        sqError.value = null
        session.unlockSecurityQuestion(sqPassword.value)
        sqUnlocked.value = true
    } catch (e: Exception) {
        // A null exception message reaches mapDeviceError as empty text.
        sqError.value = mapDeviceError(session, e.message ?: "")
    } finally {
        sqBusy.value = false
    }
}
