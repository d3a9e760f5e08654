/*
 * Renders a clickable button whose fill, shadow and border colors come from an AquaStyle, with an
 * optional symbol before the label. The compact flag switches padding, font size and symbol size
 * together, and the enabled flag controls both the label dimming and whether taps register.
 */
package com.example.reuse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * title and text are one label, small and compact one size. fillMaxWidth (fullWidth, the default
 * unless compact) comes after the caller's modifier, so a width set there still limits the button.
 */
@Composable
fun AquaButton(
    title: String = "",
    modifier: Modifier = Modifier,
    small: Boolean = false,
    style: AquaStyle = AquaStyle.Blue,
    enabled: Boolean = true,
    text: String = title,
    compact: Boolean = small,
    fullWidth: Boolean = !compact,
    symbol: String? = null,
    contentPadding: PaddingValues = PaddingValues(horizontal = if (compact) 12.dp else 16.dp, vertical = if (compact) 9.dp else 11.dp),
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(8.dp)
    // Only the label and symbol tint use this; the gradient fill, shadow and border keep full
    // opacity when the button is disabled.
    val alpha = if (enabled) 1f else 0.5f
    // The last entry of style.colors, which is the bottom stop of the fill gradient, tints the
    // shadow and the lower end of the border. Because clickable comes before padding, the padded
    // area still reacts to taps, and with enabled false, taps are ignored.
    Box(
        modifier = modifier
            .then(if (fullWidth) Modifier.fillMaxWidth() else Modifier)
            .shadow(5.dp, shape, ambientColor = style.colors.last().copy(alpha = 0.45f))
            .clip(shape)
            .background(Brush.verticalGradient(style.colors))
            .border(1.dp, Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.9f), style.colors.last().copy(alpha = 0.5f))), shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(contentPadding),
        contentAlignment = Alignment.Center
    ) {
        // spacedBy puts 6 dp only between items, so when symbol is null and only the text is laid
        // out, no gap appears.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The symbol size follows compact, matching the text: a 14 dp symbol with 14 sp text,
            // or a 17 dp symbol with 16 sp text.
            symbol?.let { SfSymbolIcon(it, tint = style.textColor.copy(alpha = alpha), size = if (compact) 14.dp else 17.dp) }
            Text(
                text,
                color = style.textColor.copy(alpha = alpha),
                fontWeight = FontWeight.SemiBold,
                fontSize = if (compact) 14.sp else 16.sp
            )
        }
    }
}
