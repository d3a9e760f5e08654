/*
 * Emits one clickable row per CategoryNode into a lazy list, wrapping the caller's key and
 * content-type lambdas in index-based adapters. Each row shows the localized node name, an arrow
 * for non-leaf nodes and an indented divider. Tapping a row passes its node to onOpenChild.
 */
package com.example.reuse.ui.category

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.reuse.l10n.CategoryL10n
import com.example.reuse.model.CategoryNode
import com.example.reuse.theme.ReUseFont
import com.example.reuse.theme.ReUseThemeTokens

internal fun LazyListScope.CategoryListScreenItem(
    key: ((item: Any) -> Any)? = null,
    contentType: (item: Any) -> Any? = { null },
    items: List<CategoryNode>,
    onOpenChild: (CategoryNode) -> Unit,
) = items(
    count = items.size,
    key = if (key != null) CategoryListScreenKey(items, key) else null,
    contentType = CategoryListScreenContentType(items, contentType),
) { index ->
    val node = items[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpenChild(node) }
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the name the leftover width, pushing the arrow to the end.
        Text(
            CategoryL10n.nodeName(node),
            modifier = Modifier.weight(1f),
            style = ReUseFont.body(15f),
        )
        // Only non-leaf nodes show the arrow.
        if (!node.isLeaf) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = ReUseThemeTokens.secondary,
            )
        }
    }
    // The 16dp start padding lines the divider up with the row text.
    HorizontalDivider(
        modifier = Modifier.padding(start = 16.dp),
        color = Color.Black.copy(alpha = 0.15f),
    )
}
