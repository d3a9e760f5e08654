/*
 * Calls deleteAccount with the typed password while the busy flag is raised, clearing the password
 * on success. On failure, a message containing device_not_permitted becomes a localized error
 * naming the user's recovery device (or "Device"); any other failure shows mapDeviceError's
 * result.
 */
package com.example.reuse.ui.profile

import androidx.compose.runtime.MutableState
import com.example.reuse.data.AuthSession
import com.example.reuse.l10n.LocalizationStore

internal suspend fun submitAccountDeletion(
    auth: AuthSession,
    deleteBusy: MutableState<Boolean>,
    deletePassword: MutableState<String>,
    deleteError: MutableState<String>,
) {
    deleteBusy.value = true
    try {
        auth.deleteAccount(deletePassword.value)
        deletePassword.value = ""
    } catch (t: Exception) {
        val baseMessage = mapDeviceError(auth, t.message ?: "")
        deleteError.value =
            if ((t.message ?: "").contains("device_not_permitted")) {
                "${LocalizationStore.t("delete.deviceError")} (${auth.user?.recoverDeviceName ?: "Device"})."
            } else {
                baseMessage
            }
    } finally {
        // The finally block resets the busy flag whether deletion succeeds or throws.
        deleteBusy.value = false
    }
}
