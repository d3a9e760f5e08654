/*
 * Turns recover-device on by passing true to the session's confirmation.
 */
package com.example.reuse.ui.profile

import com.example.reuse.data.AuthSession

suspend fun enableRecoverDevice(session: AuthSession) {
    session.confirmRecoverDevice(true)
}
