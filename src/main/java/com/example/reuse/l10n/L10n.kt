package com.example.reuse.l10n

import androidx.compose.runtime.Composable

/**
 * Composable-Helfer für die UI.
 *
 * Liest direkt aus dem MutableState im LocalizationStore – Compose-Snapshot-
 * System registriert den Lesezugriff automatisch und invalidiert die
 * lesenden Composables, sobald sich revision ändert.
 */
@Composable
fun t(key: String): String {
    val lang = LocalizationStore.language
    val rev  = LocalizationStore.revision   // Snapshot-Lesung für Reaktivitätsverfolgung
    // The revision read above also ties callers to translation updates; keep it.
    return L10nDict.string(key, lang)
}
