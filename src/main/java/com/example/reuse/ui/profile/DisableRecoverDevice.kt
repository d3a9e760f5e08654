/*
 * Turns recover-device off by passing false to the session's confirmation.
 */
package com.example.reuse.ui.profile

import com.example.reuse.data.AuthSession

suspend fun disableRecoverDevice(session: AuthSession) {
    session.confirmRecoverDevice(false)
}
