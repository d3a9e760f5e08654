/*
 * Draws a tappable category tile: a rounded, shadowed square with a gradient fill that holds an
 * icon, above a centered caption. CategoryChip and AllCategoriesButton both hand a localized title
 * and an icon lambda to the private CategoryIconLabel, which draws the tile. The selected flag
 * controls the tile's colors and is also passed into the icon lambda, so the icon can restyle
 * itself too. Both public functions read LocalizationStore.language before building their title.
 */
package com.example.reuse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.reuse.l10n.CategoryL10n
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.CategoryNode
import com.example.reuse.theme.ReUseFont
import com.example.reuse.theme.ReUseThemeTokens

@Composable
fun CategoryChip(
    category: CategoryNode,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    // Read so the chip recomposes when the language changes
    val l = LocalizationStore.language
    // The category's resolved symbol is tinted white when selected, to stand out on the green
    // gradient, and uses the theme text color otherwise. Its size goes through ReUseThemeTokens.s,
    // as the tile and caption sizes do.
    CategoryIconLabel(
        title = CategoryL10n.nodeName(category),
        selected = selected,
        content = { isSelected ->
            SfSymbolIcon(
                category.resolvedSymbol,
                tint = if (isSelected) Color.White else ReUseThemeTokens.text,
                size = ReUseThemeTokens.s(17.dp),
            )
        },
        onClick = onClick,
    )
}

@Composable
fun AllCategoriesButton(
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Read so the button recomposes when the language changes
    val l = LocalizationStore.language
    // The title comes from the "home.all" key rather than from a category node.
    CategoryIconLabel(
        title = LocalizationStore.t("home.all"),
        selected = selected,
        content = categoryChipIcon,
        onClick = onClick,
    )
}

/**
 * The icon slot receives the same selected value that drives the tile's colors, so the icon and
 * the tile change together.
 */
@Composable
private fun CategoryIconLabel(
    title: String,
    selected: Boolean,
    content: @Composable (Boolean) -> Unit,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    // The click handler sits on the outer column, so tapping either the tile or its caption
    // triggers onClick.
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Modifier order matters here: the shadow comes before clip so it is not cut off, clip
        // comes before background so the gradient keeps the 12dp corners, and the border is drawn
        // last, on top. When selected, the shadow's ambient alpha rises from 0.12 to 0.35.
        Column(
            modifier = Modifier
                .size(ReUseThemeTokens.s(44.dp))
                .shadow(
                    elevation = 6.dp,
                    shape = shape,
                    ambientColor = ReUseThemeTokens.aqua.copy(alpha = if (selected) 0.35f else 0.12f),
                )
                .clip(shape)
                .background(
                    brush = Brush.verticalGradient(
                        if (selected) listOf(
                            Color(0xFFBFF28C),
                            ReUseThemeTokens.greenDark,
                        ) else listOf(
                            Color.White.copy(alpha = 0.85f),
                            Color.White.copy(alpha = 0.35f),
                        )
                    ),
                )
                .border(1.dp, Color.White.copy(alpha = 0.8f), shape),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The two equal-weight spacers share the leftover height, which centers the icon
            // vertically even though the arrangement is Top.
            Spacer(modifier = Modifier.weight(1f))
            content(selected)
            Spacer(modifier = Modifier.weight(1f))
        }
        Spacer(modifier = Modifier.height(6.dp))
        // The caption is 66dp wide (scaled), wider than the 44dp tile, and is limited to two
        // centered lines.
        Text(
            text = title,
            style = ReUseFont.caption(10f),
            color = if (selected) ReUseThemeTokens.greenDark else ReUseThemeTokens.text,
            textAlign = TextAlign.Center,
            maxLines = 2,
            modifier = Modifier.width(ReUseThemeTokens.s(66.dp)),
        )
    }
}
