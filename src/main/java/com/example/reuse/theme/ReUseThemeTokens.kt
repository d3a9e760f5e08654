/*
 * Collects the app's colors, sizes, shapes and gradients in one object and scales dimensions by a
 * single factor. Most colors point straight at the palette in com.example.reuse.ui.theme, and a
 * second set of names re-exposes those same values. The s and sSp helpers multiply a value by
 * uiScale, and ReUseFont also uses that factor for every text size.
 */
package com.example.reuse.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.reuse.ui.theme.ReUseAqua
import com.example.reuse.ui.theme.ReUseBg
import com.example.reuse.ui.theme.ReUseBgGradientEnd
import com.example.reuse.ui.theme.ReUseBgGradientMid
import com.example.reuse.ui.theme.ReUseBgGradientStart
import com.example.reuse.ui.theme.ReUseBrandGradientEnd
import com.example.reuse.ui.theme.ReUseBrandGradientMid
import com.example.reuse.ui.theme.ReUseBrandGradientStart
import com.example.reuse.ui.theme.ReUseGreen
import com.example.reuse.ui.theme.ReUseGreenDark
import com.example.reuse.ui.theme.ReUseHeart
import com.example.reuse.ui.theme.ReUseImagePlaceholder
import com.example.reuse.ui.theme.ReUseSecondary
import com.example.reuse.ui.theme.ReUseSky
import com.example.reuse.ui.theme.ReUseText

/**
 * Shared design values for Compose components using the ReUse visual language.
 */
object ReUseThemeTokens {
    /**
     * Applied to dp, sp and plain floats alike: s(20f) gives 19.dp and sSp(16f) gives 15.2 sp.
     */
    const val uiScale: Float = 0.95f

    val green: Color = ReUseGreen
    val greenDark: Color = ReUseGreenDark
    val aqua: Color = ReUseAqua
    val sky: Color = ReUseSky
    val text: Color = ReUseText
    val secondary: Color = ReUseSecondary
    val bg: Color = ReUseBg
    /**
     * Translucent white, unlike card, which is opaque white.
     */
    val surface: Color = Color.White.copy(alpha = 0.82f)
    val border: Color = Color.White.copy(alpha = 0.65f)
    val heart: Color = ReUseHeart

    //Image placeholder
    val imagePlaceholder: Color = ReUseImagePlaceholder

    /**
     * Not scaled by uiScale, and shapes uses this radius as given.
     */
    val corner: Dp = 12.dp
    val hairline: Dp = 1.dp

    // Aliases of the colors above.
    val leaf: Color = green
    val leafDeep: Color = greenDark
    val ink: Color = text
    val muted: Color = secondary
    val card: Color = Color.White
    val danger: Color = heart
    val sand: Color = bg
    /**
     * Same value as leaf, and therefore as green and primary.
     */
    val moss: Color = leaf
    val sandWarm: Color = sky
    val teal: Color = aqua
    val primary: Color = green

    val shapes: RoundedCornerShape = RoundedCornerShape(corner)

    /**
     * A getter, so each read builds a new Brush; linearGradient without offsets runs from the
     * top-left to the bottom-right of the drawn area.
     */
    val backgroundGradient: Brush
        get() = Brush.linearGradient(
            colors = listOf(ReUseBgGradientStart, ReUseBgGradientMid, ReUseBgGradientEnd),
        )

    val brandGradient: Brush
        get() = Brush.verticalGradient(
            colors = listOf(ReUseBrandGradientStart, ReUseBrandGradientMid, ReUseBrandGradientEnd),
        )

    fun s(value: Float): Dp = (value * uiScale).dp
    fun s(value: Dp): Dp = value * uiScale
    fun sSp(value: Float): TextUnit = (value * uiScale).sp
    /**
     * Under this JVM name Java sees the function as s, while Kotlin callers use scaleFloat.
     */
    @JvmName("s")
    fun scaleFloat(value: Float): Float = value * uiScale
}
