/*
 * Maps language codes and free-form language names to the three supported app languages, each of
 * which carries a stored code, a display label and a locale tag.
 */
package com.example.reuse.l10n

enum class AppLanguage(val rawValue: String) {

    De("de"), En("en"), Es("es");

    val id: String get() = rawValue

    val displayName: String
        get() = when (this) {
            De -> "Deutsch (DE)"
            En -> "English (US)"
            Es -> "Español"
        }

    val localeIdentifier: String
        get() = when (this) {
            De -> "de"
            En -> "en"
            Es -> "es"
        }

    companion object {

        /**
         * Input is trimmed and lowercased first, so " EN_us " becomes "en_us", matches the "en_"
         * prefix and yields En. Checks run in the order De, En, Es, so the first match wins. Null,
         * blank or unrecognised input gives null.
         */
        fun fromRaw(raw: String?): AppLanguage? {
            if (raw.isNullOrBlank()) return null
            val n = raw.trim().lowercase()
            if (n == "de" || n.startsWith("de-") || n.startsWith("de_") || n.contains("deutsch")) return De
            if (n == "en" || n.startsWith("en-") || n.startsWith("en_") || n.contains("english")) return En
            if (n == "es" || n.startsWith("es-") || n.startsWith("es_") ||
                n.contains("español") || n.contains("espanol") || n.contains("spanish")
            ) return Es
            return entries.firstOrNull { it.rawValue == n }
        }
    }
}
