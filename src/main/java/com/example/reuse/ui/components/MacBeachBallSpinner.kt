/*
 * Spins a circular image by keeping its angle in composition state and advancing it from a
 * coroutine that lives only while the spinner is in the composition.
 */
package com.example.reuse.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.example.reuse.R
import com.example.reuse.l10n.LocalizationStore

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Rotating beach-ball spinner drawn from the mac_beach_ball drawable. */
@Composable
fun MacBeachBallSpinner(
    modifier: Modifier = Modifier,
    diameter: Dp = 16.dp,
) {
    var angle by remember { mutableFloatStateOf(0f) }
    // Keyed on Unit, so the loop starts once and is cancelled when the spinner leaves the
    // composition.
    LaunchedEffect(Unit) {
        while (isActive) {
            delay(16)
            // Adding about 2.14 degrees every 16 ms gives one full turn in 168 steps, roughly 2.7
            // s; the modulo keeps the angle between 0 and 360.
            angle = (angle + 2.142857f) % 360f
        }
    }

    Image(
        painter = painterResource(R.drawable.mac_beach_ball),
        contentDescription = LocalizationStore.t("a11y.loading"),
        modifier = modifier
            .size(diameter)
            .clip(CircleShape)
            .rotate(angle),
        contentScale = ContentScale.Fit,
    )
}
