/*
 * Turns incoming links into a pending ASIN that UI code reads once. handle calls extractASIN,
 * which tries app-scheme shapes first, then generic path and query forms, and finally the whole
 * link. Every candidate goes through normalizeASIN, and handle overwrites pendingASIN only when a
 * code is found.
 */
package com.example.reuse.data

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.reuse.config.ReUseAPIConfig

class DeepLinkRouter {
    var pendingASIN by mutableStateOf<String?>(null)
    var showASINNotFound by mutableStateOf(false)

    fun handle(url: Uri) {
        val asin = extractASIN(url)
        if (asin != null) {
            pendingASIN = asin
        }
    }

    fun extractASIN(url: Uri): String? {
        val scheme = url.scheme.orEmpty().lowercase()
        // Under the app's scheme, the asin query parameter wins. After it come a host of asin with
        // its first segment, then a path starting with asin, and then a host of listing with its
        // first segment.
        if (scheme == ReUseAPIConfig.deepLinkScheme) {
            url.getQueryParameter("asin")?.let { return normalizeASIN(it) }
            if (url.host?.lowercase() == "asin") {
                url.pathSegments.firstOrNull()?.let { return normalizeASIN(it) }
            }
            val segments = url.pathSegments.filter { it.isNotEmpty() }
            if (segments.size >= 2 && segments[0].equals("asin", ignoreCase = true)) {
                return normalizeASIN(segments[1])
            }
            if (segments.isNotEmpty() && url.host?.lowercase() == "listing") {
                return normalizeASIN(segments[0])
            }
        }

        val path = url.path.orEmpty().lowercase()
        if (path.contains("/asin/")) {
            val idx = path.indexOf("/asin/")
            // Adding 6 skips the six characters of "/asin/", and the tail is cut from the path in
            // its original casing.
            val tail = url.path.orEmpty().substring(idx + 6)
            return normalizeASIN(tail.split(*charArrayOf()).firstOrNull())
        }

        url.getQueryParameter("asin")?.let { return normalizeASIN(it) }
        // As a last resort, the whole link string is passed in, and normalizeASIN can still find
        // an /asin/ part inside it.
        return normalizeASIN(url.toString())
    }

    /**
     * Returns null when nothing is pending, so a second call after a link returns null.
     */
    fun consumePendingASIN(): String? {
        val asin = pendingASIN
        pendingASIN = null
        return asin
    }

    companion object {
        /**
         * Pulls a likely ASIN out of [raw] (a bare code, a path or a full link) and
         * returns it upper-cased, or null when nothing plausible is found.
         */
        fun normalizeASIN(raw: String?): String? {
            var trimmed = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            val lowered = trimmed.lowercase()
            if (lowered.contains("/asin/")) {
                val idx = lowered.indexOf("/asin/")
                val tail = trimmed.substring(idx + 6)
                tail.split(*charArrayOf()).firstOrNull { it.isNotEmpty() }?.let { trimmed = it }
            }
            val stripped = trimmed.replace(Regex("(?i)ReUse"), " ").replace(Regex("(?i)Reuse"), " ")
            val parts = stripped.split(Regex("")).filter { it.isNotEmpty() }
            val singleASIN = parts.firstOrNull { isLikelyASIN(it) }
            if (singleASIN != null) return singleASIN.uppercase()
            val joined = parts.joinToString("")
            if (isLikelyASIN(joined)) return joined.uppercase()
            if (isLikelyASIN(trimmed)) return trimmed.uppercase()
            return null
        }

        private fun isLikelyASIN(value: String): Boolean {
            val upper = value.uppercase()
            if (upper.startsWith("") && upper.length == 12) {
                return upper.all { it.isLetterOrDigit() }
            }
            // Apart from the 12-character case, any all-letter-or-digit value of 8 to 16
            // characters passes. For example, "B00TEST123" is accepted, while "B00-TEST" is
            // rejected.
            if (upper.length in 8..16) {
                return upper.all { it.isLetterOrDigit() }
            }
            return false
        }
    }
}
