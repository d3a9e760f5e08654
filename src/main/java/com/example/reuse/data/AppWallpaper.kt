/*
 * Lists the wallpapers that can be chosen, each keyed by a raw string, with a localized title
 * fetched on each read. fromRaw turns a stored string back into an entry.
 */
package com.example.reuse.data

import com.example.reuse.l10n.LocalizationStore

enum class AppWallpaper(val rawValue: String) {
    Aurora("WPAurora"),
    Wood("WPWood"),
    LakeMist("WPLakeMist"),
    Bmw("WPBmw"),
    Rose("WPRose"),
    Meadow("WPMeadow"),
    Bird("WPBird"),
    Ridge("WPRidge"),
    AutumnPark("WPAutumnPark");

    /**
     * id is the raw value itself, so "WPWood" is both the stored key and the id of Wood.
     */
    val id: String get() = rawValue

    val title: String
        get() = when (this) {
            Aurora -> LocalizationStore.t("bg.wp.aurora")
            Wood -> LocalizationStore.t("bg.wp.wood")
            LakeMist -> LocalizationStore.t("bg.wp.lakeMist")
            Bmw -> LocalizationStore.t("bg.wp.bmw")
            Rose -> LocalizationStore.t("bg.wp.rose")
            Meadow -> LocalizationStore.t("bg.wp.meadow")
            Bird -> LocalizationStore.t("bg.wp.bird")
            Ridge -> LocalizationStore.t("bg.wp.ridge")
            AutumnPark -> LocalizationStore.t("bg.wp.autumnPark")
        }

    companion object {
        /**
         * Unknown strings, or strings in a different case such as "wpwood", return null.
         */
        fun fromRaw(raw: String): AppWallpaper? =
            entries.firstOrNull { it.rawValue == raw }
    }
}
