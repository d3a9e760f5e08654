package com.example.reuse.ui.category

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.reuse.l10n.CategoryL10n
import com.example.reuse.model.CategoryNode
import com.example.reuse.theme.ReUseFont
import com.example.reuse.theme.ReUseThemeTokens

/**
 * Renders one row of the picker. Each push assigns a new list instead of changing the old one, so
 * the state sees a new value and recomposes.
 */
@Composable
internal fun LazyItemScope.CategoryPickerItem(
    node: CategoryNode,
    onSelect: (String) -> Unit,
    path: MutableState<List<CategoryNode>>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // Leaves are selected; inner nodes are opened by pushing them onto the path.
            .clickable(onClick = CategoryPickerFlowItemClick(node, path, onSelect))
            .padding(horizontal = 16.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the name all the leftover width, which keeps the chevron at the row's
        // end.
        Text(CategoryL10n.nodeName(node), style = ReUseFont.body(15f), modifier = Modifier.weight(1f))
        // The chevron marks rows that open a deeper level; it has no content description.
        if (!node.isLeaf) Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = ReUseThemeTokens.secondary)
    }
    HorizontalDivider(Modifier.padding(start = 16.dp))
}
