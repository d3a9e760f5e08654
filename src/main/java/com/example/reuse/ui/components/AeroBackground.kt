/*
 * Draws the full-screen app background from the preference provided through
 * LocalBackgroundPreference. The default mode shows a gradient box and the cutout mode shows a
 * wallpaper image. The private drawableRes extension maps each AppWallpaper value to its drawable
 * resource. Because that when covers every value without an else, a new wallpaper with no mapping
 * fails to build.
 */
package com.example.reuse.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.example.reuse.R
import com.example.reuse.data.AppBackgroundMode
import com.example.reuse.data.AppWallpaper
import com.example.reuse.theme.ReUseThemeTokens
import com.example.reuse.ui.LocalBackgroundPreference

/**
 * The app background chosen in Settings, filling the screen: the ReUse gradient, or in Cutout mode
 * the chosen wallpaper, cropped to fill. Screens draw it first, behind their content.
 */
@Composable
fun AeroBackground(modifier: Modifier = Modifier) {
    // The preference is read from the composition, so a new value provided higher up redraws the
    // background.
    val preference = LocalBackgroundPreference.current
    when (preference.mode) {
        AppBackgroundMode.Default -> Box(modifier.fillMaxSize().background(ReUseThemeTokens.backgroundGradient))
        // Crop fills the screen at any aspect ratio by cutting the image edges instead of leaving
        // bars. The null contentDescription makes accessibility services skip the image.
        AppBackgroundMode.Cutout -> Image(
            painter = painterResource(preference.wallpaper.drawableRes),
            contentDescription = null,
            modifier = modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}

private val AppWallpaper.drawableRes: Int
    get() = when (this) {
        AppWallpaper.Aurora -> R.drawable.wp_aurora
        AppWallpaper.Wood -> R.drawable.wp_wood
        AppWallpaper.LakeMist -> R.drawable.wp_lake_mist
        AppWallpaper.Bmw -> R.drawable.wp_bmw
        AppWallpaper.Rose -> R.drawable.wp_rose
        AppWallpaper.Meadow -> R.drawable.wp_meadow
        AppWallpaper.Bird -> R.drawable.wp_bird
        AppWallpaper.Ridge -> R.drawable.wp_ridge
        AppWallpaper.AutumnPark -> R.drawable.wp_autumn_park
    }
