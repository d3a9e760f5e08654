/*
 * Fetches a device challenge for the looked-up account and copies its token, number options and
 * device name into state. It then moves recovery to the DeviceChallenge step, and a failure only
 * sets the error.
 */
package com.example.reuse.ui.auth

import androidx.compose.runtime.MutableState
import com.example.reuse.model.AuthLookupAccount
import com.example.reuse.network.AuthService

internal suspend fun loadDeviceChallenge(
    service: AuthService,
    acc: AuthLookupAccount,
    token: MutableState<String>,
    options: MutableState<List<Int>>,
    deviceName: MutableState<String?>,
    step: MutableState<RecoveryStep>,
    error: MutableState<String?>,
) {
    try {
        val ch = service.deviceChallenge(acc.username)
        token.value = ch.token
        options.value = ch.options
        deviceName.value = ch.deviceName
        // Set last, so an exception from the call leaves the step unchanged.
        step.value = RecoveryStep.DeviceChallenge
    } catch (e: Exception) {
        error.value = e.message
    }
}
