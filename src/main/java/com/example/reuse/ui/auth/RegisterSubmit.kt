/*
 * Submits the registration form's state to the session and raises the loading flag while the call
 * runs.
 */
package com.example.reuse.ui.auth

import androidx.compose.runtime.MutableState
import com.example.reuse.data.AuthSession
import com.example.reuse.l10n.LocalizationStore

internal suspend fun registerSubmit(
    session: AuthSession,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    username: MutableState<String>,
    mail: MutableState<String>,
    password: MutableState<String>,
    country: MutableState<String>,
    city: MutableState<String>,
    region: MutableState<String>,
    questionKey: MutableState<String>,
    securityAnswer: MutableState<String>,
) {
    loading.value = true
    error.value = null
    try {
        // The username and mail are trimmed, while the password, location and security answer are
        // passed unchanged, along with the current UI language.
        session.register(
            username.value.trim(),
            mail.value.trim(),
            password.value,
            country.value,
            city.value,
            region.value,
            questionKey.value,
            securityAnswer.value,
            LocalizationStore.language,
        )
    } catch (e: Exception) {
        // Falls back to the localized generic error when the exception has no message.
        error.value = e.message ?: LocalizationStore.t("common.error")
    } finally {
        // Placed in finally so loading ends after both success and failure.
        loading.value = false
    }
}
