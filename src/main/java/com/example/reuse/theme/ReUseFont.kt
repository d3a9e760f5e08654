/*
 * Builds Compose TextStyles from a requested size. body and caption use the system font at normal
 * weight, title uses SemiBold and display uses Bold. brand, which arcade also returns, uses the
 * bundled script font. Every size passes through ReUseThemeTokens.sSp, so the result is the given
 * value times the UI scale.
 */
package com.example.reuse.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.example.reuse.R

/**
 * Central place for all typography definitions in the ReUse app.
 */
object ReUseFont {

    /**
     * Loaded from the R.font resource; brand is its only user here.
     */
    private val styleScript = FontFamily(
        Font(R.font.style_script_regular),
    )

    /** Default system font family. */
    private val systemDefault = FontFamily.Default

    // ── UI / Body ─────────────────────────────────────────────────────────
    fun body(size: Float = 15f): TextStyle = TextStyle(
        fontFamily = systemDefault,
        fontWeight = FontWeight.Normal,
        fontSize = ReUseThemeTokens.sSp(size),
    )

    /**
     * Same style as body, differing only in its default size: 12 before scaling, which gives 11.4
     * sp, against 14.25 sp for body's default of 15.
     */
    fun caption(size: Float = 12f): TextStyle = TextStyle(
        fontFamily = systemDefault,
        fontWeight = FontWeight.Normal,
        fontSize = ReUseThemeTokens.sSp(size),
    )

    // ── Headlines / Titles ────────────────────────────────────────────────
    fun title(size: Float): TextStyle = TextStyle(
        fontFamily = systemDefault,
        fontWeight = FontWeight.SemiBold,
        fontSize = ReUseThemeTokens.sSp(size),
    )

    fun display(size: Float): TextStyle = TextStyle(
        fontFamily = systemDefault,
        fontWeight = FontWeight.Bold,
        fontSize = ReUseThemeTokens.sSp(size),
    )

    // ── Script / Brand ────────────────────────────────────────────────────
    fun brand(size: Float): TextStyle = TextStyle(
        fontFamily = styleScript,
        fontWeight = FontWeight.Normal,
        fontSize = ReUseThemeTokens.sSp(size),
    )

    // Alias of brand(...)
    fun arcade(size: Float): TextStyle = brand(size)
}
