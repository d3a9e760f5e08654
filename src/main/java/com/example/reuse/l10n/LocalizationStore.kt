/*
 * Holds the current app language as process-wide Compose state and restores it from shared
 * preferences in init. Every change is written back to those preferences. applyLanguage raises
 * revision so that composables reading it recompose. Non-Compose callers use t and the listing
 * helpers, which pick per-language text and fall back to the base field. Until init runs, prefs is
 * null and every write is skipped.
 */
package com.example.reuse.l10n

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.example.reuse.model.Listing

object LocalizationStore {

    private const val PREFS = "reuse"
    private const val KEY = "reuse.app.language"

    private var prefs: SharedPreferences? = null

    // Compose-beobachtbare Snapshot-Werte.
    private val languageState = mutableStateOf(AppLanguage.De)
    private val revisionState = mutableIntStateOf(0)

    val language: AppLanguage get() = languageState.value
    val revision: Int          get() = revisionState.intValue

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or unrecognised stored value falls back to De.
        languageState.value = AppLanguage.fromRaw(
            prefs?.getString(KEY, null)
        ) ?: AppLanguage.De
    }

    fun applyLanguage(lang: AppLanguage) {
        // Choosing the same language again returns here, so revision stays unchanged and nothing
        // recomposes.
        if (languageState.value == lang) return
        languageState.value = lang
        revisionState.intValue += 1         // invalidiert lesende Composables
        prefs?.edit()?.putString(KEY, lang.rawValue)?.apply()
    }

    /**
     * Unrecognised input is still stored as given, but the active language does not change. On the
     * next init, fromRaw returns null for it and De is used.
     */
    fun persistRaw(raw: String) {
        val lang = AppLanguage.fromRaw(raw)
        if (lang != null) applyLanguage(lang)
        else prefs?.edit()?.putString(KEY, raw)?.apply()
    }

    /** Nicht-Composable-Übersetzung. */
    fun t(key: String): String = L10nDict.string(key, language)

    fun securityQuestionText(key: String, fallback: String = ""): String {
        val localized = t("sq.$key")
        // A result equal to the key itself counts as untranslated. For example, key "pet" whose
        // lookup returns "sq.pet" gives the fallback, or "pet" if the fallback is empty.
        return if (localized != "sq.$key") localized else fallback.ifEmpty { key }
    }

    /**
     * An empty localized title falls back to the untranslated title.
     */
    fun listingTitle(listing: Listing): String = when (language) {
        AppLanguage.De -> listing.titleDe.ifEmpty { listing.title }
        AppLanguage.En -> listing.titleEn.ifEmpty { listing.title }
        AppLanguage.Es -> listing.titleEs.ifEmpty { listing.title }
    }

    fun listingDescription(listing: Listing): String = when (language) {
        AppLanguage.De -> listing.descriptionDe.ifEmpty { listing.description }
        AppLanguage.En -> listing.descriptionEn.ifEmpty { listing.description }
        AppLanguage.Es -> listing.descriptionEs.ifEmpty { listing.description }
    }
}
