package com.example.reuse.ui.profile

import androidx.compose.runtime.MutableState
import com.example.reuse.auth.DeviceIdentity
import com.example.reuse.data.AuthSession

internal suspend fun submitRecoveryDevice(
    auth: AuthSession,
    recoveryBusyDelegate: MutableState<Boolean>,
    recoveryPasswordDelegate: MutableState<String>,
    recoveryMessageDelegate: MutableState<String?>,
) {
    // Set before the try so the finally block always clears it, whether adding the device succeeds
    // or throws.
    recoveryBusyDelegate.value = true
    try {
        val password = recoveryPasswordDelegate.value
        auth.addRecoveryDevice(password)
        // Reached only on success; after a failure the typed password stays for another attempt.
        recoveryPasswordDelegate.value = ""
        recoveryMessageDelegate.value = "OK · ${DeviceIdentity.deviceName}"
    } catch (t: Exception) {
        // message may be null, which also clears any earlier status text.
        recoveryMessageDelegate.value = t.message
    } finally {
        recoveryBusyDelegate.value = false
    }
}
