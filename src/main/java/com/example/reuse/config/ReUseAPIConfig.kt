/*
 * Holds the deep-link scheme, builds share links and keeps an optional API base override in
 * private preferences. init must run first, and baseURL checks the override each time it is read,
 * falling back to the default.
 */
package com.example.reuse.config

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

object ReUseAPIConfig {
    const val deepLinkScheme: String = "reuse"

    private const val PREFS = "reuse"
    private const val KEY_BASE = "reuse.api.base"
    private const val DEFAULT_BASE = "https://reuse-api.example"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    val baseURL: String get() {
        val stored = prefs.getString(KEY_BASE, null)
        if (stored != null && isAllowedExternal(stored)) {
            return stored.trimEnd('/')
        }
        if (stored != null && !isAllowedExternal(stored)) {
            // A stored value that fails the check is deleted, so later reads go straight to the
            // default.
            prefs.edit().remove(KEY_BASE).apply()
        }
        return DEFAULT_BASE
    }

    private fun isAllowedExternal(raw: String): Boolean {
        val value = raw.lowercase()
        // Each fragment is matched anywhere in the lowercased value, not only in the host.
        if (value.contains("21.0.")) return false
        if (value.contains("192.168.")) return false
        if (value.contains("127.0.0.1")) return false
        if (value.contains("localhost")) return false
        // Only https bases are accepted.
        return value.startsWith("https://")
    }

    /** Builds a shareable HTTPS link for the given ASIN. */
    fun shareURL(asin: String): Uri {
        // Letters, digits and -._~ are kept, and everything else is percent-encoded, so "A B"
        // becomes "A%20B".
        val encoded = Uri.encode(asin, "-._~")
        return Uri.parse("https://share-host.example/asin/$encoded")
    }

    fun setBaseURLOverride(url: String?) {
        if (!url.isNullOrBlank()) {
            // Stored without checking; baseURL validates it on read.
            prefs.edit().putString(KEY_BASE, url).apply()
        } else {
            prefs.edit().remove(KEY_BASE).apply()
        }
    }
}
