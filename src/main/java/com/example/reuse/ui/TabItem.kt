package com.example.reuse.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Exactly one icon source is expected per tab. Drawable and vector both default to null, so either
 * may be absent.
 */
internal data class TabItem(
    val title: String,
    val drawable: Int? = null,
    val vector: ImageVector? = null,
    val isPlus: Boolean = false,
)
