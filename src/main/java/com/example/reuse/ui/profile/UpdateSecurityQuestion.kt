/*
 * Saves a new security question and trimmed answer under the password, then relocks editing and
 * clears the password and answer, reporting through the caller's Compose state.
 */
package com.example.reuse.ui.profile

import androidx.compose.runtime.MutableState
import com.example.reuse.data.AuthSession
import com.example.reuse.l10n.LocalizationStore

suspend fun updateSecurityQuestion(
    session: AuthSession,
    sqBusy: MutableState<Boolean>,
    sqError: MutableState<String?>,
    sqPassword: MutableState<String>,
    sqKey: MutableState<String>,
    sqAnswer: MutableState<String>,
    sqMessage: MutableState<String?>,
    sqUnlocked: MutableState<Boolean>,
) {
    sqBusy.value = true
    try {
        sqError.value = null
        session.updateSecurityQuestion(
            password = sqPassword.value,
            questionKey = sqKey.value,
            answer = sqAnswer.value.trim(),
        )
        sqMessage.value = LocalizationStore.t("settings.security.ok")
        // This undoes the unlocked flag set by unlockSecurityQuestion once the update succeeds.
        sqUnlocked.value = false
        sqPassword.value = ""
        sqAnswer.value = ""
    } catch (e: Exception) {
        // On failure, the password and answer stay filled for a retry, and the error text goes
        // through mapDeviceError.
        sqError.value = mapDeviceError(session, e.message ?: "")
    } finally {
        sqBusy.value = false
    }
}
