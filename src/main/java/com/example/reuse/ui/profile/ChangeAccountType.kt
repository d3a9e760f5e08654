/*
 * Switches the signed-in user between business and private accounts on the server, applies the
 * returned user to the session, and reports busy state and the outcome through Compose state the
 * caller owns.
 */
package com.example.reuse.ui.profile

import androidx.compose.runtime.MutableState
import com.example.reuse.data.AuthSession
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.network.AuthService

suspend fun changeAccountType(
    session: AuthSession,
    accountTypeBusy: MutableState<Boolean>,
    accountTypePassword: MutableState<String>,
    isBusiness: MutableState<Boolean>,
    accountTypeMessage: MutableState<String?>,
) {
    // With no signed-in user this returns before the busy flag is set, so no state changes.
    val user = session.user ?: return
    accountTypeBusy.value = true
    try {
        val updated = AuthService().setAccountType(
            username = user.username,
            password = accountTypePassword.value,
            type = if (isBusiness.value) "business" else "private",
        )
        session.applyRemoteUser(updated)
        // The password is cleared only on success, so a failed attempt keeps it for a retry.
        accountTypePassword.value = ""
        accountTypeMessage.value = if (isBusiness.value) {
            LocalizationStore.t("settings.business")
        } else {
            LocalizationStore.t("settings.private")
        }
    } catch (e: Exception) {
        accountTypeMessage.value = e.message
    } finally {
        accountTypeBusy.value = false
    }
}
