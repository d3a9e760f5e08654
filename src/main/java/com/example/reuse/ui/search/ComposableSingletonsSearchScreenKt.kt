/*
 * Holds the search screen's fixed composable lambdas: the filter button label, the search field
 * placeholder, and the search and clear icons. The text comes from LocalizationStore lookups made
 * when the lambda composes, and the colors come from theme tokens. Both icons pass a null
 * contentDescription.
 */
package com.example.reuse.ui.search

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.theme.ReUseFont
import com.example.reuse.theme.ReUseThemeTokens

/**
 * Each lambda is created once, when the object initializes. Every caller therefore passes the same
 * instance on each recomposition, rather than a new one.
 */
internal object ComposableSingletonsSearchScreenKt {
    // Label of the filter text button
    internal val filterButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = LocalizationStore.t("search.filter"),
            color = ReUseThemeTokens.greenDark,
            style = ReUseFont.caption(13f),
        )
    }

    // Placeholder of the search field
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(LocalizationStore.t("search.placeholderAll"))
    }

    // Leading icon of the search field
    internal val searchLeadingIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            tint = ReUseThemeTokens.secondary,
        )
    }

    // Icon of the clear button
    internal val clearIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Clear,
            contentDescription = null,
        )
    }
}
