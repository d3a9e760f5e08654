/*
 * Defines the button color schemes, each giving three gradient stops and a label color.
 */
package com.example.reuse.ui.components

import androidx.compose.ui.graphics.Color

enum class AquaStyle {
    Blue,
    Green,
    Graphite;

    /**
     * The stops run top to bottom in AquaButton's vertical gradient, and each read builds a new
     * list.
     */
    val colors: List<Color>
        get() = when (this) {
            Blue -> listOf(Color(0xFFB8E0FF), Color(0xFF599EF9), Color(0xFF1F61E0))
            Green -> listOf(Color(0xFFB2F28C), Color(0xFF6BC62D), Color(0xFF388C14))
            Graphite -> listOf(Color(0xFFEBEDEF), Color(0xFFB8BDC7), Color(0xFF7A808C))
        }

    /**
     * Only Graphite gets dark text; Blue and Green use white.
     */
    val textColor: Color
        get() = if (this == Graphite) Color(0xFF26292E) else Color.White
}
