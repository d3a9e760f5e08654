package com.example.reuse.ui.listing

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Temporary confirmation after copying the ASIN, then return to the normal state. */
internal suspend fun resetAsinCopied(asinCopied: MutableState<Boolean>) {
    // Shows the confirmation 1.2 seconds; cancellation here skips the reset.
    delay(1_200)
    asinCopied.value = false
}
