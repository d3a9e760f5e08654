/*
 * Draws a translucent rounded panel behind any content, with a soft shadow, a three-stop
 * translucent gradient fill and a fading white border, all sharing one 14 dp corner shape.
 */
package com.example.reuse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun AeroGlassPanel(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // One shape instance feeds shadow, clip and border, so all three corners line up.
    val shape = RoundedCornerShape(14.dp)

    // Order matters: shadow comes before clip so it is drawn outside the rounded edge rather than
    // cut off, clip comes before background so the fill and the children stay inside the corners,
    // and border comes last so it draws over the fill.
    Box(
        modifier = modifier
            .shadow(
                elevation = 10.dp,
                shape = shape,
                ambientColor = Color(0xFF3373B3).copy(alpha = 0.14f),
                spotColor = Color(0xFF3373B3).copy(alpha = 0.10f)
            )
            .clip(shape)
            .background(
                Brush.linearGradient(
                    listOf(
                        Color.White.copy(alpha = 0.32f),
                        Color.White.copy(alpha = 0.08f),
                        Color(0xFF8CC7F2).copy(alpha = 0.16f)
                    )
                )
            )
            .border(
                width = 1.dp,
                brush = Brush.linearGradient(
                    listOf(
                        Color.White.copy(alpha = 0.8f),
                        Color.White.copy(alpha = 0.2f)
                    )
                ),
                shape = shape
            )
    ) {
        // Children use Box's default top-start alignment and are clipped to the rounded shape by
        // the clip above.
        content()
    }
}
