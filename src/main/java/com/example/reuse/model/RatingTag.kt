/*
 * Defines the fixed rating tags, each storing a German raw value that also serves as its id, and
 * maps each tag to a localized label via `LocalizationStore` keys.
 */
package com.example.reuse.model

import com.example.reuse.l10n.LocalizationStore

enum class RatingTag(val rawValue: String) {
    GutNachhaltig("Gut nachhaltig"),
    Pfleglich("Pfleglich"),
    Vorsichtig("Vorsichtig"),
    Naja("Naja"),
    Unfreundlich("Unfreundlich"),
    NichtFreundlich("Nicht freundlich"),
    Zerstörerisch("Zerstörerisch");

    /**
     * `id` returns `rawValue` unchanged, so editing a raw value changes the id as well.
     */
    val id: String get() = rawValue

    /**
     * The exhaustive `when` requires a key for every new constant; keys avoid umlauts, e.g.
     * "zerstoererisch".
     */
    fun displayLabel(): String =
        when (this) {
            GutNachhaltig -> LocalizationStore.t("rating.tag.gutNachhaltig")
            Pfleglich -> LocalizationStore.t("rating.tag.pfleglich")
            Vorsichtig -> LocalizationStore.t("rating.tag.vorsichtig")
            Naja -> LocalizationStore.t("rating.tag.naja")
            Unfreundlich -> LocalizationStore.t("rating.tag.unfreundlich")
            NichtFreundlich -> LocalizationStore.t("rating.tag.nichtFreundlich")
            Zerstörerisch -> LocalizationStore.t("rating.tag.zerstoererisch")
        }
}
