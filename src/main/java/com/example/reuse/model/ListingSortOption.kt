/*
 * Lists sort choices for listings, each keyed by a German raw string that id also returns.
 * displayLabel looks up a localized label through LocalizationStore on every call, and because its
 * when must cover every entry, adding an entry needs a new branch with its own key.
 */
package com.example.reuse.model

import com.example.reuse.l10n.LocalizationStore

enum class ListingSortOption(val rawValue: String) {
    Newest("Neueste zuerst"),
    Oldest("Älteste zuerst"),
    HighestPrice("Höchster Preis zuerst"),
    LowestPrice("Niedrigster Preis zuerst"),
    EndingSoonest("Endet bald"),
    ByCategory("Nach Kategorie / Unterkategorie");

    val id: String get() = rawValue

    fun displayLabel(): String = when (this) {
        Newest -> LocalizationStore.t("sort.newest")
        Oldest -> LocalizationStore.t("sort.oldest")
        HighestPrice -> LocalizationStore.t("sort.highestPrice")
        LowestPrice -> LocalizationStore.t("sort.lowestPrice")
        EndingSoonest -> LocalizationStore.t("sort.endingSoon")
        ByCategory -> LocalizationStore.t("sort.byCategory")
    }
}
