/*
 * Stores marketplace search filters, sort choice, favorite and own-listing ids;
 * `searchHomeCountryOnly` defaults to null when not given.
 */
package com.example.reuse.model

import java.util.UUID

data class PersistedMarketplaceState(
    var searchText: String,
    var selectedCategoryId: String?,
    var maxPrice: Double?,
    var onlyRefurbished: Boolean,
    var sortOption: String,
    var favoriteIds: List<UUID>,
    var myListingIds: List<UUID>,
    var searchHomeCountryOnly: Boolean? = null
)
