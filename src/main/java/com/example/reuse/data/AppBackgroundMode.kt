/*
 * Lists the two background modes, each keyed by a raw string for storage, with title and detail
 * text looked up from LocalizationStore on every read.
 */
package com.example.reuse.data

import com.example.reuse.l10n.LocalizationStore

enum class AppBackgroundMode(val rawValue: String) {
    Default("default"),
    Cutout("cutout");

    val id: String get() = rawValue

    val title: String
        get() = when (this) {
            Default -> LocalizationStore.t("bg.mode.default")
            Cutout -> LocalizationStore.t("bg.mode.cutout")
        }

    val detail: String
        get() = when (this) {
            Default -> LocalizationStore.t("bg.mode.default.detail")
            Cutout -> LocalizationStore.t("bg.mode.cutout.detail")
        }

    companion object {
        /**
         * The match is exact and case-sensitive, and an unknown raw value gives null.
         */
        fun fromRaw(raw: String): AppBackgroundMode? =
            entries.firstOrNull { it.rawValue == raw }
    }
}
