/*
 * Lists listing conditions, each stored as a German raw string and shown through a localization
 * key that LocalizationStore looks up at call time. fromRaw maps stored strings back to an entry.
 */
package com.example.reuse.model

import com.example.reuse.l10n.LocalizationStore

enum class ListingCondition(val rawValue: String) {
    Neu("Neu"),
    Refurbished("Refurbished"),
    SehrGut("Sehr gut"),
    Gut("Gut"),
    Durchschnittlich("Durchschnittlich"),
    Schlecht("Schlecht"),
    Teildefekt("Teildefekt"),
    Defekt("Defekt"),
    Bastler("Bastler");

    val id: String get() = rawValue

    fun displayLabel(): String = when (this) {
        Neu -> LocalizationStore.t("condition.new")
        Refurbished -> LocalizationStore.t("condition.refurbished")
        SehrGut -> LocalizationStore.t("condition.veryGood")
        Gut -> LocalizationStore.t("condition.good")
        Durchschnittlich -> LocalizationStore.t("condition.average")
        Schlecht -> LocalizationStore.t("condition.poor")
        Teildefekt -> LocalizationStore.t("condition.partlyDefective")
        Defekt -> LocalizationStore.t("condition.defective")
        Bastler -> LocalizationStore.t("condition.forParts")
    }

    companion object {
        /**
         * Matching is exact and case-sensitive, so any unknown, empty or differently cased string
         * becomes Gut instead of failing.
         */
        fun fromRaw(raw: String): ListingCondition =
            entries.firstOrNull { it.rawValue == raw } ?: Gut
    }
}
