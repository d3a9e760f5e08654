/*
 * Turns the server's device-permission error into the localized text shown to the user.
 */
package com.example.reuse.ui.profile

import com.example.reuse.data.AuthSession
import com.example.reuse.l10n.LocalizationStore

/**
 * The server answers "device_not_permitted" or "device_not_permitted:<name>" when a call must come
 * from the recovery device. That becomes the localized device error, with the device name from
 * the message or else the session's recovery device; any other message is returned unchanged.
 */
internal fun mapDeviceError(session: AuthSession, message: String): String {
    if (!message.startsWith("device_not_permitted")) return message
    // A bare "device_not_permitted" yields an empty name here, so the session's recovery device is
    // used; "device_not_permitted:Tablet" yields "Tablet".
    val name = message.substringAfter(':', "").ifEmpty { session.user?.recoverDeviceName.orEmpty() }
    val text = LocalizationStore.t("settings.security.deviceError")
    // With no name from either source only the localized text comes back, otherwise for example
    // "text (Tablet).".
    return if (name.isEmpty()) text else "$text ($name)."
}
