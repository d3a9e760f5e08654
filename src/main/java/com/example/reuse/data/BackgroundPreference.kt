/*
 * Holds the app's background mode and wallpaper as Compose-observable state, mirrored into private
 * shared preferences. init must run before applyMode or applyWallpaper, because both write through
 * the lateinit prefs. Each apply call sets the state first, so observers see the change at once,
 * and then saves it asynchronously.
 */
package com.example.reuse.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object BackgroundPreference {
    private const val PREFS = "reuse"
    private const val KEY_MODE = "reuse.background.mode"
    private const val KEY_WALLPAP = "reuse.background.wallpaper"

    private lateinit var prefs: SharedPreferences

    var mode by mutableStateOf(AppBackgroundMode.Default)
        private set
    var wallpaper by mutableStateOf(AppWallpaper.Aurora)
        private set

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // If the key is missing, or fromRaw rejects the stored value, mode falls back to Default,
        // so init always leaves a usable mode.
        mode = AppBackgroundMode.fromRaw(
            prefs.getString(KEY_MODE, null) ?: AppBackgroundMode.Default.rawValue
        ) ?: AppBackgroundMode.Default
        wallpaper = AppWallpaper.fromRaw(
            prefs.getString(KEY_WALLPAP, null) ?: AppWallpaper.Aurora.rawValue
        ) ?: AppWallpaper.Aurora
    }

    fun applyMode(value: AppBackgroundMode) {
        mode = value
        prefs.edit().putString(KEY_MODE, value.rawValue).apply()
    }

    fun applyWallpaper(value: AppWallpaper) {
        wallpaper = value
        prefs.edit().putString(KEY_WALLPAP, value.rawValue).apply()
    }
}
