/*
 * Shows a full-height modal bottom sheet where one user rates another with a value from 0.5 to 10
 * in half steps, one RatingTag and optional free text, then sends it through
 * AuthService.addRating. All form values live in remembered Compose state inside RatingSheet. The
 * slider, tag rows and text field write that state, and the submit button reads it. On success
 * onDone runs and then onDismiss. On failure the exception message appears in the sheet and the
 * sheet stays open.
 */
package com.example.reuse.ui.rating

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarHalf
import androidx.compose.material.icons.outlined.Star as OutlinedStar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.RatingStars
import com.example.reuse.model.RatingTag
import com.example.reuse.network.AuthService
import com.example.reuse.theme.ReUseFont
import com.example.reuse.theme.ReUseThemeTokens
import com.example.reuse.ui.components.AeroBackground
import com.example.reuse.ui.components.AquaButton
import com.example.reuse.ui.components.AquaStyle

import kotlin.math.round

import kotlinx.coroutines.launch

/**
 * listingAsin defaults to an empty string and goes unchanged to addRating. onDone is optional and
 * runs only after addRating returns without throwing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RatingSheet(
    targetUsername: String,
    fromUsername: String,
    listingAsin: String = "",
    onDismiss: () -> Unit,
    onDone: (() -> Unit)? = null
) {
    // The submit coroutine is launched in this composition-bound scope, so it is cancelled if the
    // sheet leaves composition.
    val scope = rememberCoroutineScope()

    // The form starts at 5 with the GutNachhaltig tag. These values are remembered only while
    // RatingSheet stays in composition, so reopening the sheet resets them.
    var stars by remember { mutableFloatStateOf(5f) }
    var tag by remember { mutableStateOf(RatingTag.GutNachhaltig) }
    var customText by remember { mutableStateOf("") }
    // While busy is true the button is disabled and its label becomes an ellipsis, so a second
    // submit can't start while addRating is running.
    var busy by remember { mutableStateOf(false) }
    // This holds the message from the last failed submit. Null hides the error text.
    var error by remember { mutableStateOf<String?>(null) }

    // skipPartiallyExpanded opens the sheet directly at full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Box(contentAlignment = Alignment.TopStart) {
            AeroBackground()
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    TextButton(onClick = onDismiss) { Text(LocalizationStore.t("common.cancel")) }
                    Text(LocalizationStore.t("rating.title"), style = ReUseFont.title(17f), modifier = Modifier.weight(1f))
                }
                // Every "%s" in the translated string is replaced literally with targetUsername.
                Text(LocalizationStore.t("rating.forUser").replace("%s", targetUsername), style = ReUseFont.title(17f))
                Text(LocalizationStore.t("rating.satisfaction"), color = ReUseThemeTokens.secondary, style = ReUseFont.caption(12f))

                // Star display and slider (0.5-step)
                Column(
                    Modifier.fillMaxWidth().background(Color.White.copy(alpha = .55f), RoundedCornerShape(14.dp)).padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(RatingStars.display(stars.toDouble()), style = ReUseFont.display(42f), color = ReUseThemeTokens.greenDark)
                    Row(verticalAlignment = Alignment.Top) {
                        // Each of the ten icons stands for one unit of stars. For stars = 3.5,
                        // icons 1 to 3 are filled, icon 4 is half because 3.5 >= 4 - 0.5, and
                        // icons 5 to 10 are outlined.
                        for (i in 1..10) {
                            val v = i.toFloat()
                            val icon = when {
                                stars >= v -> Icons.Filled.Star
                                stars >= v - 0.5f -> Icons.Filled.StarHalf
                                else -> Icons.Outlined.OutlinedStar
                            }
                            Icon(icon, contentDescription = null, tint = Color(0xFFE69A00), modifier = Modifier.padding(1.dp))
                        }
                    }
                    // The range 0.5 to 10 has 19 half-step intervals, so 18 inner steps give 20
                    // stops. The handler still snaps to the nearest half and clamps. For example,
                    // 3.74 gives round(7.48) = 7, which becomes 3.5.
                    Slider(value = stars, onValueChange = { stars = (round(it * 2) / 2f).coerceIn(0.5f, 10f) }, valueRange = 0.5f..10f, steps = 18)
                    Text(LocalizationStore.t("rating.sliderHint"), style = ReUseFont.caption(11f), color = ReUseThemeTokens.secondary)
                }

                // Tag list
                Text(LocalizationStore.t("rating.tagLabel"), style = ReUseFont.caption(12f), color = ReUseThemeTokens.secondary)
                Column(Modifier.background(Color.White.copy(alpha = .55f), RoundedCornerShape(12.dp))) {
                    // The index lets a divider be drawn between rows but not after the last one.
                    RatingTag.entries.forEachIndexed { index, t ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { tag = t }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(t.displayLabel(), style = ReUseFont.body(15f), modifier = Modifier.weight(1f))
                            // Only the row equal to the current tag shows the check icon. Tapping
                            // any row replaces tag, so exactly one stays selected.
                            if (tag == t) Icon(Icons.Default.CheckCircle, contentDescription = null, tint = ReUseThemeTokens.greenDark)
                        }
                        if (index < RatingTag.entries.lastIndex) HorizontalDivider(color = Color.Black.copy(alpha = 0.10f))
                    }
                }

                // The text is stored as typed. Trimming happens only when it is sent.
                OutlinedTextField(customText, { customText = it }, label = { Text(LocalizationStore.t("rating.customText")) }, modifier = Modifier.fillMaxWidth())

                error?.let { Text(it, color = ReUseThemeTokens.heart, style = ReUseFont.caption(12f)) }

                AquaButton(
                    text = if (busy) "…" else LocalizationStore.t("rating.submit"),
                    onClick = {
                        scope.launch {
                            // The error is cleared before the call, so a message from an earlier
                            // failure doesn't remain on screen while the retry runs.
                            busy = true
                            error = null
                            try {
                                // A new AuthService is created for each submit. Stars goes as a
                                // Double, the tag as its rawValue, and the free text trimmed of
                                // surrounding whitespace.
                                AuthService().addRating(
                                    targetUsername = targetUsername,
                                    fromUsername = fromUsername,
                                    stars = stars.toDouble(),
                                    tag = tag.rawValue,
                                    text = customText.trim(),
                                    listingAsin = listingAsin
                                )
                                // onDone runs before onDismiss. Neither runs if addRating throws,
                                // because control jumps to the catch block.
                                onDone?.invoke()
                                onDismiss()
                            } catch (e: Exception) {
                                // If the exception has no message, error becomes null and no error
                                // text is shown, although the sheet stays open.
                                error = e.message
                            } finally { busy = false }
                        }
                    },
                    enabled = !busy,
                    style = AquaStyle.Green
                )
                // This spacer adds empty room below the button at the end of the scrolling column.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
