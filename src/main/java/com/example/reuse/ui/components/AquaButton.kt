package com.example.reuse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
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
 * fillMaxWidth comes after the caller's modifier, so a width set there still limits the button.
 */
@Composable
fun AquaButton(
    title: String,
    modifier: Modifier = Modifier,
    small: Boolean = false,
    style: AquaStyle = AquaStyle.Blue,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(8.dp)
    // When disabled, only the label fades; the gradient and shadow stay fully opaque.
    val alpha = if (enabled) 1f else 0.5f
    Box(
        modifier = modifier
            .fillMaxWidth()
            .shadow(5.dp, shape, ambientColor = style.colors.last().copy(alpha = 0.45f))
            .clip(shape)
            .background(Brush.verticalGradient(style.colors))
            .border(1.dp, Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.9f), style.colors.last().copy(alpha = 0.5f))), shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = if (small) 9.dp else 11.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            title,
            color = style.textColor.copy(alpha = alpha),
            fontWeight = FontWeight.SemiBold,
            fontSize = if (small) 14.sp else 16.sp
        )
    }
}
