/*
 * Checks the new password, then resets it either through the device challenge with the chosen
 * number slot or through the security answer. On success recovery moves to Done, and both check
 * failures and server failures are reported through the error state.
 */
package com.example.reuse.ui.auth

import androidx.compose.runtime.MutableState
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.AuthLookupAccount
import com.example.reuse.network.AuthService

internal suspend fun resetPasswordSubmit(
    ls: LocalizationStore,
    service: AuthService,
    error: MutableState<String?>,
    newPw: MutableState<String>,
    newPw2: MutableState<String>,
    account: MutableState<AuthLookupAccount?>,
    viaDevice: MutableState<Boolean>,
    selected: MutableState<Int?>,
    token: MutableState<String>,
    answer: MutableState<String>,
    step: MutableState<RecoveryStep>,
) {
    error.value = null
    // Rejects passwords under six characters, such as "abc12" with length 5, and mismatched
    // confirmations, and both cases get the same message.
    if (newPw.value.length < 6 || newPw.value != newPw2.value) {
        error.value = ls.t("recovery.passwordMismatch")
        return
    }
    // With no looked-up account it returns without setting any error.
    val username = account.value?.username ?: return
    try {
        if (viaDevice.value) {
            val slot = selected.value
            if (slot == null) {
                error.value = ls.t("recovery.selectNumber")
                return
            }
            service.deviceVerify(token.value, slot, newPw.value)
        } else {
            service.resetViaSecurity(username, answer.value, newPw.value)
        }
        step.value = RecoveryStep.Done
    } catch (e: Exception) {
        // Map the server's device_not_permitted error to a localized message.
        val msg = e.message ?: ""
        // A null message becomes an empty string rather than null.
        error.value = if (msg.contains("device_not_permitted")) {
            ls.t("recovery.deviceNotPermitted")
        } else msg
    }
}
