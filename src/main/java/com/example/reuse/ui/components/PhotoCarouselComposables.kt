/*
 * Supplies the carousel's close and arrow icons as parameterless composable lambdas, each drawn in
 * white with a null content description, so screen readers treat them as decorative.
 */
package com.example.reuse.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Close and arrow icons used by the photo carousel. */
internal val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = null, tint = Color.White)
}
/**
 * AutoMirrored icons flip in right-to-left layouts, so the left and right arrows swap direction
 * visually there.
 */
internal val leftArrowIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null, tint = Color.White)
}
internal val rightArrowIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Color.White)
}
