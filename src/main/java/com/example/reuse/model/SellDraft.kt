/*
 * Holds the editable state of a listing before it is published and derives from it whether
 * publishing may proceed.
 */
package com.example.reuse.model

/**
 * Entwurf eines Verkaufs.
 */
data class SellDraft(
    var title: String = "",
    var priceText: String = "",
    var currencyCode: String = CurrencyCatalog.defaultCode(),
    var categoryId: String = "",
    var condition: ListingCondition = ListingCondition.Gut,
    var description: String = "",
    var isNegotiable: Boolean = true,
    var shippingAvailable: Boolean = false,
    var photoDatas: List<ByteArray> = emptyList(),
    var publishCountry: String = "",
) {
    companion object {
        const val maxPhotos = 10
    }

    val hasPhoto get() = photoDatas.isNotEmpty()
    /**
     * Whitespace-only titles and prices count as missing.
     */
    val hasTitle get() = title.trim().isNotEmpty()
    val hasPrice get() = priceText.trim().isNotEmpty()
    /**
     * The id must also resolve in CategoryCatalog, so an unknown id fails.
     */
    val hasCategory get() = categoryId.isNotEmpty() && CategoryCatalog.node(categoryId) != null
    val canPublish get() = hasPhoto && hasTitle && hasPrice && hasCategory
}
