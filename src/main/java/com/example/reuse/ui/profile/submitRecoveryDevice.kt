/*
 * Calls addRecoveryDevice with the typed password while the busy flag is raised. On success it
 * clears the password and reports OK with this device's name; on failure it shows the exception's
 * message, which may be null.
 */
package com.example.reuse.ui.profile

import androidx.compose.runtime.MutableState
import com.example.reuse.auth.DeviceIdentity
import com.example.reuse.data.AuthSession

internal suspend fun submitRecoveryDevice(
    auth: AuthSession,
    recoveryBusy: MutableState<Boolean>,
    recoveryPassword: MutableState<String>,
    recoveryMessage: MutableState<String?>,
) {
    recoveryBusy.value = true
    try {
        auth.addRecoveryDevice(recoveryPassword.value)
        recoveryPassword.value = ""
        recoveryMessage.value = "OK · ${DeviceIdentity.deviceName}"
    } catch (t: Exception) {
        recoveryMessage.value = t.message
    } finally {
        // The finally block clears the busy flag on both paths.
        recoveryBusy.value = false
    }
}
