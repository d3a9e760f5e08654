package com.example.reuse.l10n

import com.example.reuse.network.NetworkBudget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

/**
 * Translates a listing's title and description into each target locale via
 * the MyMemory API, one call per field and locale (6 calls: title x3 +
 * description x3), run concurrently.
 *
 * Every failure (network error, error status, missing body, empty result) falls back to the
 * trimmed source text, so a translation miss never fails the whole call.
 */
object ListingTranslator {

    data class TranslatedAll(
        val titleDe: String, val titleEn: String, val titleEs: String,
        val descDe: String, val descEn: String, val descEs: String
    )

    // The calls block, so they run on the IO pool: the sell screen calls this from the main thread.
    suspend fun translateAll(title: String, description: String, source: AppLanguage): TranslatedAll = withContext(Dispatchers.IO) {
        val tDe = async { translate(title, source, AppLanguage.De) }
        val tEn = async { translate(title, source, AppLanguage.En) }
        val tEs = async { translate(title, source, AppLanguage.Es) }
        val dDe = async { translate(description, source, AppLanguage.De) }
        val dEn = async { translate(description, source, AppLanguage.En) }
        val dEs = async { translate(description, source, AppLanguage.Es) }
        /**
         * All six fields are Strings, so swapped awaits still compile; keep constructor order:
         * titles De, En, Es, then descriptions.
         */
        TranslatedAll(tDe.await(), tEn.await(), tEs.await(), dDe.await(), dEn.await(), dEs.await())
    }

    private suspend fun translate(text: String, from: AppLanguage, to: AppLanguage): String {
        val trimmed = text.trim()
        // Blank text and the source language itself skip the network, so that locale gets the
        // trimmed original.
        if (trimmed.isEmpty() || from == to) return trimmed
        val langPair = "${from.localeIdentifier}|${to.localeIdentifier}"
        // Only the first 450 characters are sent, so a longer text comes back as the translation
        // of that prefix alone.
        val url = "https://api.mymemory.translated.net/get".toHttpUrl().newBuilder()
            .addQueryParameter("q", trimmed.take(450))
            .addQueryParameter("langpair", langPair)
            .build()
        return try {
            val request = Request.Builder().url(url).get().build()
            NetworkBudget.client.newCall(request).execute().use { response ->
                // An error status (HTTP or the service's own responseStatus, e.g. a used-up quota)
                // carries a message, not a translation, so it falls back to the trimmed source,
                // as do a missing responseData and an empty translatedText.
                if (!response.isSuccessful) return trimmed
                val bytes = response.body?.bytes() ?: return trimmed
                NetworkBudget.enforceRX(bytes)
                val body = JSONObject(String(bytes, Charsets.UTF_8))
                if (body.optInt("responseStatus", 200) != 200) return trimmed
                body.optJSONObject("responseData")?.optString("translatedText", "")?.takeIf { it.isNotEmpty() } ?: trimmed
            }
        } catch (e: Exception) {
            trimmed
        }
    }
}
