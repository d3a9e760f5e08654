/*
 * Publishes the current sell draft and resets the sell screen once it is stored. The title and
 * description are first translated into German, English and Spanish, then passed with the draft to
 * the marketplace store. A returned listing is saved through the auth service, after which the
 * server feed is reloaded and the draft and its UI flags start fresh. The publishing flag is
 * raised for the whole call and lowered in the finally block, whatever path is taken.
 */
package com.example.reuse.ui.sell

import androidx.compose.runtime.MutableState
import com.example.reuse.data.AuthSession
import com.example.reuse.data.MarketplaceStore
import com.example.reuse.l10n.ListingTranslator
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.CountryFolderMap
import com.example.reuse.model.SellDraft
import com.example.reuse.network.AuthService

internal suspend fun publishListing(
    store: MarketplaceStore,
    effectiveCountry: String,
    auth: AuthSession,
    publishing: MutableState<Boolean>,
    draftState: MutableState<SellDraft>,
    publishedAsin: MutableState<String?>,
    publishError: MutableState<String?>,
    userPickedCurrency: MutableState<Boolean>,
    categoryLockedByUser: MutableState<Boolean>,
    categoryWasAutoFilled: MutableState<Boolean>,
    showUploadOverlay: MutableState<Boolean>,
) {
    // Set before the try so that the finally block always clears it, including on the early return
    // and on exceptions from translation or publishing.
    publishing.value = true
    try {
        val i18nLang = LocalizationStore.language
        // A single snapshot is read so that edits to the draft state during the suspending calls
        // below cannot mix into the published data.
        val draftSnapshot = draftState.value
        val rawTitle = draftSnapshot.title
        // An empty description is replaced by a localized placeholder, so the translator and the
        // store always receive non-empty description text.
        val rawDesc = draftSnapshot.description.ifEmpty { LocalizationStore.t("sell.noDescription") }
        val i18n = ListingTranslator.translateAll(rawTitle, rawDesc, i18nLang)
        val listing =
            store.publish(
                draftSnapshot,
                effectiveCountry,
                auth.user?.username,
                MarketplaceStore.PublishI18n(
                    i18n.titleDe,
                    i18n.titleEn,
                    i18n.titleEs,
                    i18n.descDe,
                    i18n.descEn,
                    i18n.descEs,
                    i18nLang.rawValue,
                ),
            )
        // When the store returns null, no result or error field is touched and the draft stays as
        // it was.
        if (listing != null) {
            publishedAsin.value = listing.asin
            publishError.value = null
            // If saving fails, the message is shown and the return skips the feed refresh and the
            // reset, so the draft is kept while publishedAsin already holds the new ASIN.
            try {
                AuthService().saveListing(
                    mapOf(
                        "id" to "${listing.id}",
                        "title" to listing.title,
                        "titleDe" to listing.titleDe,
                        "titleEn" to listing.titleEn,
                        "titleEs" to listing.titleEs,
                        "price" to listing.price,
                        "currency" to listing.currency,
                        "country" to effectiveCountry,
                        "asin" to listing.asin,
                        "seller" to (auth.user?.username ?: ""),
                        "sellerUsername" to (auth.user?.username ?: ""),
                        "categoryId" to listing.categoryId,
                        "condition" to listing.condition.rawValue,
                        "description" to listing.description,
                        "descriptionDe" to listing.descriptionDe,
                        "descriptionEn" to listing.descriptionEn,
                        "descriptionEs" to listing.descriptionEs,
                        "sourceLanguage" to listing.sourceLanguage,
                        "isNegotiable" to listing.isNegotiable,
                        // The first photo travels only in imagesBase64: sent twice, it overruns the
                        // upload budget the photos were compressed for.
                        "imagesBase64" to listing.imagesBase64,
                        "imageThumbBase64" to listing.imageThumbBase64,
                        "imageMime" to "image/jpeg",
                    )
                )
            } catch (e: Exception) {
                // Fehler beim Speichern für den Nutzer sichtbar machen.
                publishError.value = e.message ?: LocalizationStore.t("sell.saveFailed")
                return
            }
            // Server-Feed neu laden.
            store.refreshListingsFromServer()
            val reset = SellDraft()
            // The fresh draft takes its currency from the user's country folder instead of the
            // SellDraft default.
            reset.currencyCode = CountryFolderMap.currencyCode(auth.countryFolder)
            draftState.value = reset
            userPickedCurrency.value = false
            categoryLockedByUser.value = false
            categoryWasAutoFilled.value = false
            showUploadOverlay.value = true
        }
    } finally {
        publishing.value = false
    }
}
