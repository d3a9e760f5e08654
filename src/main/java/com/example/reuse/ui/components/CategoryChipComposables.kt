package com.example.reuse.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.reuse.theme.ReUseThemeTokens

/**
 * Grid icon of the all-categories tile (white when selected, text tint otherwise).
 */
internal val categoryChipIcon: @Composable (Boolean) -> Unit = { selected ->
    SfSymbolIcon(
        symbol = "square.grid.2x2",
        tint = if (selected) Color.White else ReUseThemeTokens.text,
        size = ReUseThemeTokens.s(17.dp),
    )
}
