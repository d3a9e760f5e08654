/*
 * Holds a back-arrow icon slot and a localized clear-filter caption slot as object properties, so
 * every caller gets the same lambda instances.
 */
package com.example.reuse.ui.category

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.theme.ReUseFont

// Static composable slots shared by the category browser screen.
internal object CategoryBrowserScreenSlots {
    /**
     * The null content description marks the arrow as decorative.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
    }

    /**
     * The RowScope receiver fits Row-based slots, such as button content; the label key resolves
     * on each composition.
     */
    val clearFilterLabel: @Composable RowScope.() -> Unit = {
        Text(LocalizationStore.t("category.clearFilter"), style = ReUseFont.caption(13f))
    }
}
