/*
 * Wraps content in MaterialTheme with a fixed light color scheme and a typography built from
 * ReUseFont. Scheme roles map to the palette in com.example.reuse.ui.theme. White is the on-color
 * over the green, aqua and error colors, and roles not set keep the lightColorScheme defaults.
 * Typography sizes pass through ReUseFont and are therefore scaled by 0.95, so displayLarge 34
 * becomes 32.3 sp. Roles not listed keep the Material 3 defaults, unscaled.
 */
package com.example.reuse.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.example.reuse.ui.theme.ReUseAqua
import com.example.reuse.ui.theme.ReUseBg
import com.example.reuse.ui.theme.ReUseGreen
import com.example.reuse.ui.theme.ReUseHeart
import com.example.reuse.ui.theme.ReUseSky
import com.example.reuse.ui.theme.ReUseText

// ── Light color scheme ────────────────────────────────────────────────────
private val LightScheme = lightColorScheme(
    primary = ReUseGreen,
    onPrimary = Color.White,
    secondary = ReUseAqua,
    onSecondary = Color.White,
    tertiary = ReUseSky,
    background = ReUseBg,
    onBackground = ReUseText,
    surface = Color.White,
    onSurface = ReUseText,
    error = ReUseHeart,
    onError = Color.White,
)

// ── Typography ────────────────────────────────────────────────────────────
private val ReUseTypography = Typography(
    displayLarge = ReUseFont.display(34f),
    displayMedium = ReUseFont.display(28f),
    headlineLarge = ReUseFont.title(24f),
    headlineMedium = ReUseFont.title(20f),
    titleLarge = ReUseFont.title(18f),
    bodyLarge = ReUseFont.body(16f),
    bodyMedium = ReUseFont.body(15f),
    bodySmall = ReUseFont.body(13f),
    labelLarge = ReUseFont.caption(14f),
    labelMedium = ReUseFont.caption(12f),
    labelSmall = ReUseFont.caption(11f),
)

/**
 * The scheme and the typography are both built once at file level and shared by every call.
 */
@Composable
fun ReUseTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Only the light scheme is used; darkTheme is ignored.
    MaterialTheme(
        colorScheme = LightScheme,
        typography = ReUseTypography,
        content = content,
    )
}
