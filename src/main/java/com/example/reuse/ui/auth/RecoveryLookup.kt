/*
 * Looks up an account from the query text, stores it and moves recovery to Choose; on an exception
 * it shows the message instead.
 */
package com.example.reuse.ui.auth

import androidx.compose.runtime.MutableState
import com.example.reuse.model.AuthLookupAccount
import com.example.reuse.network.AuthService

internal suspend fun recoveryLookup(
    service: AuthService,
    error: MutableState<String?>,
    query: MutableState<String>,
    account: MutableState<AuthLookupAccount?>,
    step: MutableState<RecoveryStep>,
) {
    // Cleared first so an earlier failure's message does not linger.
    error.value = null
    try {
        account.value = service.lookup(query.value)
        step.value = RecoveryStep.Choose
    } catch (e: Exception) {
        error.value = e.message
    }
}
