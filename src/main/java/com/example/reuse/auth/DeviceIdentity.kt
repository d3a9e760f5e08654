package com.example.reuse.auth

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Build
import android.provider.Settings

object DeviceIdentity {
    /**
     * Set only by init; hardwareId throws UninitializedPropertyAccessException if called before
     * it.
     */
    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    val hardwareId: String get() {
        // ANDROID_ID is scoped to app signing key and device.
        return Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "unknown-device"
    }

    val deviceName: String get() {
        // Prefer Bluetooth adapter name (often human friendly)
        try {
            // The adapter is null on devices without Bluetooth, and reading its name can throw
            // without permission; both cases fall through to Build values.
            val adapter = BluetoothAdapter.getDefaultAdapter()
            val name = adapter?.name
            if (!name.isNullOrBlank()) return name
        } catch (e: Exception) {
            // ignore
        }

        // Fallbacks
        val device = android.os.Build.DEVICE
        if (device.isNotBlank()) return device

        return android.os.Build.MODEL
    }

    /**
     * Prefers MODEL here, the reverse of deviceName's fallback order.
     */
    val deviceModel: String get() = android.os.Build.MODEL.ifBlank { android.os.Build.DEVICE }
}
