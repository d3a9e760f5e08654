/*
 * Holds one mutable marketplace listing and derives display values from it: a currency-formatted
 * price, a tint colour, photo bytes and category labels. Photo data runs from the three Base64
 * fields through allImageBase64 into the companion decoder. Category labels come from
 * CategoryCatalog and CategoryL10n and fall back to the raw id.
 */
package com.example.reuse.model

import android.util.Base64
import androidx.compose.ui.graphics.Color
import com.example.reuse.l10n.CategoryL10n
import com.example.reuse.l10n.LocalizationStore
import java.text.NumberFormat
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.UUID

data class Listing(
    val id: UUID,
    var title: String,
    var price: Double,
    var currency: String,
    var categoryId: String,
    var condition: ListingCondition,
    var description: String,
    var location: String,
    var createdAt: Date,
    var endsAt: Date,
    var imageSymbol: String,
    var imageTint: List<Double>,
    var imageURL: String,
    var sellerId: UUID,
    var isNegotiable: Boolean,
    var shippingAvailable: Boolean,
    var viewCount: Int,
    var isRefurbished: Boolean,
    var asin: String,
    var country: String = "Other",
    var sellerUsername: String = "",
    var titleDe: String = "",
    var titleEn: String = "",
    var titleEs: String = "",
    var descriptionDe: String = "",
    var descriptionEn: String = "",
    var descriptionEs: String = "",
    var sourceLanguage: String = "de",
    var imageBase64: String = "",
    var imagesBase64: List<String> = emptyList(),
    var imageThumbBase64: String = "",
    var hasImage: Boolean = false,
) {
    val formattedPrice: String
        get() = try {
            val format = NumberFormat.getCurrencyInstance(localeFor(currency))
            // The locale only sets separators and symbol placement; the listing's own currency is
            // set here, so e.g. "JPY" keeps its symbol under the default locale.
            format.currency = Currency.getInstance(currency)
            format.format(price)
        } catch (e: Exception) {
            "$currency ${price.toInt()}"
        }

    val priceDisplay: String
        get() = if (isNegotiable) "$formattedPrice ${LocalizationStore.t("price.negotiableShort")}" else formattedPrice

    private fun localeFor(currency: String): Locale = when (currency) {
        "EUR" -> Locale.GERMANY
        "GBP" -> Locale.UK
        "USD" -> Locale.US
        "CHF" -> Locale("de", "CH")
        "CAD" -> Locale.CANADA
        else -> Locale.getDefault()
    }

    /**
     * Each missing channel takes its own default, so an empty tint gives (0.2, 0.5, 0.3) and a
     * one-element list replaces only red.
     */
    val tintColor: Color
        get() = Color(
            red = (imageTint.getOrNull(0) ?: 0.2).toFloat(),
            green = (imageTint.getOrNull(1) ?: 0.5).toFloat(),
            blue = (imageTint.getOrNull(2) ?: 0.3).toFloat(),
        )

    val photoURL: String?
        get() = imageURL.takeIf { it.isNotBlank() }

    val allImageBase64: List<String>
        get() = when {
            imagesBase64.isNotEmpty() -> imagesBase64.filter { it.isNotEmpty() }
            imageBase64.isNotEmpty() -> listOf(imageBase64)
            imageThumbBase64.isNotEmpty() -> listOf(imageThumbBase64)
            else -> emptyList()
        }

    val decodedPhotoData: ByteArray?
        get() = decodedPhotoDatas.firstOrNull()

    /**
     * Entries that fail to decode are dropped, so this can be shorter than allImageBase64.
     */
    val decodedPhotoDatas: List<ByteArray>
        get() = allImageBase64.mapNotNull { decodeBase64Image(it) }

    val categoryDisplayName: String
        get() = CategoryCatalog.node(categoryId)?.let { CategoryL10n.nodeName(it) } ?: categoryId

    val categoryPathLabel: String
        get() = CategoryCatalog.displayPath(categoryId)

    companion object {
        fun decodeBase64Image(imageBase64: String): ByteArray? {
            if (imageBase64.isEmpty()) return null
            // Strip a data-URI prefix such as "data:image/jpeg;base64," if present
            val clean = if (imageBase64.contains("base64,")) {
                imageBase64.substringAfter("base64,")
            } else {
                imageBase64
            }
            // Malformed Base64 throws inside decode, and catching it turns that input into null.
            return try {
                Base64.decode(clean, Base64.DEFAULT)
            } catch (e: Exception) {
                null
            }
        }
    }
}
