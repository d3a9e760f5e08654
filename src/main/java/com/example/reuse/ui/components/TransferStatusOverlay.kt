/*
 * Shows a dimmed full-screen overlay that animates a transfer, either a listing upload or a price
 * offer, through timed phases and then shows the outcome. One LaunchedEffect steps the phase and
 * the flags showSolid, showDone and showClock over time. The body reads that state to colour each
 * connector line, to choose what bounces and to pick the bottom text. TransferRow draws one
 * connector between two slots, and DeviceIcon fills a slot with a phone icon and a caption.
 * onFinished fires on its own only at the end of the offer flow; in the upload flow it fires from
 * the buttons.
 */
package com.example.reuse.ui.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.theme.ReUseFont
import com.example.reuse.theme.ReUseThemeTokens
import kotlinx.coroutines.delay

@Composable
fun TransferStatusOverlay(
    kind: TransferFlowKind,
    succeeded: Boolean = true,
    asin: String = "",
    onCreateAnother: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
    onFinished: (() -> Unit)? = null
) {
    // Phase: 0 = user→server (aqua), 1 = server→seller (aqua), 2 = done (green)
    var phase by remember { mutableStateOf(0) }
    // Turns connector lines solid green once the flow ends well; the effect sets it only in the
    // same step that sets phase to 2.
    var showSolid by remember { mutableStateOf(false) }
    var showDone by remember { mutableStateOf(false) }
    // Set only when an offer fails, so the second row shows a clock instead of a line.
    var showClock by remember { mutableStateOf(false) }

    // Keyed on kind and succeeded, so a change to either restarts the sequence. Only phase is
    // reset here; the three flags keep the values they already had.
    LaunchedEffect(kind, succeeded) {
        phase = 0
        // Step 1: aqua "bouncing" line (7s).
        delay(7_000)
        // An upload reaches its done state after 7 s. An offer reaches it after 14 s.
        if (kind == TransferFlowKind.ListingUpload) {
            // No step 2 line — go straight to the "uploaded" state.
            showSolid = true; phase = 2; showDone = true
            // Returning here skips onFinished, so an upload overlay stays up until one of its
            // buttons is tapped.
            return@LaunchedEffect
        }

        // Step 2: Server → Seller.
        phase = 1
        // Second 7 s wait while the server-to-seller line is active.
        delay(7_000)
        phase = 2
        // Failure: onFinished runs at 7 + 7 + 2 = 16 s with the pending clock shown. Success: it
        // runs at 7 + 7 + 1.2 = 15.2 s with the green lines shown.
        if (!succeeded) {
            showClock = true
            showDone = true
            delay(2_000)
        } else {
            showSolid = true
            showDone = true
            delay(1_200)
        }
        onFinished?.invoke()
    }

    // Oscillates between -7 and 7, taking 550 ms each way and reversing without stopping. It is
    // used as a dp offset on the globe icon while a line is active.
    val bounce = rememberInfiniteTransition(label = "bounce").animateFloat(
        initialValue = -7f,
        targetValue = 7f,
        animationSpec = infiniteRepeatable(tween(550), RepeatMode.Reverse),
        label = "y"
    )

    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)),
        contentAlignment = Alignment.Center
    ) {
        AeroGlassPanel(modifier = Modifier.width(320.dp)) {
            Column(
                Modifier.padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    LocalizationStore.t(if (kind == TransferFlowKind.ListingUpload) "transfer.uploadTitle" else "transfer.offerTitle"),
                    style = ReUseFont.title(17f)
                )

                Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // For an offer, this line turns green only when showSolid is set and phase has
                    // left 0, which happens only on success at the end. For an upload, it turns
                    // green as soon as showSolid is set.
                    TransferRow(
                        left = { DeviceIcon(LocalizationStore.t("transfer.you")) },
                        green = showSolid && (phase != 0 || kind == TransferFlowKind.ListingUpload),
                        pending = false,
                        active = phase == 0,
                        offset = if (phase == 0) bounce.value else 0f,
                        right = {
                            Icon(
                                Icons.Filled.Public,
                                contentDescription = null,
                                modifier = Modifier
                                    .size(30.dp)
                                    .offset(
                                        y = when (phase) {
                                            // The globe bounces during phase 0 in both flows, but
                                            // during phase 1 only for an offer; an upload never
                                            // enters phase 1.
                                            0 -> bounce.value.dp
                                            1 -> if (kind == TransferFlowKind.PriceOffer) bounce.value.dp else 0.dp
                                            else -> 0.dp
                                        }
                                    ),
                                tint = ReUseThemeTokens.greenDark
                            )
                        }
                    )
                    // Only the price offer has a second line, from the server to the seller.
                    if (kind == TransferFlowKind.PriceOffer) {
                        // Goes full aqua during phase 1. At the end it becomes green on success or
                        // a clock on failure, and otherwise stays faded aqua.
                        TransferRow(
                            left = { },
                            green = showSolid && phase == 2 && succeeded,
                            pending = showClock,
                            active = phase == 1,
                            offset = if (phase == 1) bounce.value else 0f,
                            right = { DeviceIcon(LocalizationStore.t("transfer.seller")) }
                        )
                    }
                }

                // Once done, the outcome replaces the per-phase caption below.
                if (showDone) {
                    if (kind == TransferFlowKind.ListingUpload) {
                        // Upload finished: confirm it and offer to start another listing
                        // or to view the user's listings.
                        Icon(Icons.Filled.CheckCircle, null, Modifier.size(28.dp), ReUseThemeTokens.green)
                        Text(LocalizationStore.t("transfer.uploadDone"), style = ReUseFont.title(15f))
                        // The asin is put into the localized template by replacing the literal
                        // "%s". The line is left out when asin is empty.
                        if (asin.isNotEmpty()) {
                            Text(
                                LocalizationStore.t("transfer.asin").replace("%s", asin),
                                style = ReUseFont.caption(12f),
                                color = ReUseThemeTokens.secondary
                            )
                        }
                        // Each button calls its own callback first and then onFinished, so the
                        // host learns of the choice before it closes the overlay.
                        AquaButton(LocalizationStore.t("transfer.createAnother"), onClick = {
                            onCreateAnother?.invoke()
                            onFinished?.invoke()
                        }, fullWidth = true, style = AquaStyle.Green)
                        AquaButton(LocalizationStore.t("transfer.viewMyListings"), onClick = {
                            onDismiss?.invoke()
                            onFinished?.invoke()
                        }, fullWidth = true, style = AquaStyle.Blue)
                    } else if (succeeded) {
                        // Successful offer: text only, with no buttons, since onFinished already
                        // runs from the effect.
                        Text(LocalizationStore.t("transfer.offerDelivered"), style = ReUseFont.body(14f), color = ReUseThemeTokens.greenDark)
                    } else {
                        // Offer not delivered: show it as pending.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.Schedule, null, tint = ReUseThemeTokens.secondary)
                            Text(" " + LocalizationStore.t("transfer.pending"), style = ReUseFont.body(13f), color = ReUseThemeTokens.secondary)
                        }
                    }
                } else {
                    // The caption follows the phase. The effect sets showDone right after phase 2
                    // with no suspension in between, so the empty branch is not reached by this
                    // flow.
                    Text(
                        when (phase) {
                            0 -> LocalizationStore.t("transfer.toServer")
                            1 -> LocalizationStore.t("transfer.toSeller")
                            else -> ""
                        },
                        style = ReUseFont.caption(12f),
                        color = ReUseThemeTokens.secondary,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

@Composable
private fun DeviceIcon(name: String) {
    // The fixed 64 dp width keeps each end of a row the same size whatever the caption's length,
    // so the rows line up.
    Column(
        Modifier.width(64.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Its tint is always aqua, whichever line state the row is showing.
        Icon(Icons.Filled.PhoneAndroid, null, Modifier.size(28.dp), ReUseThemeTokens.aqua)
        Text(name, style = ReUseFont.caption(10f), color = ReUseThemeTokens.secondary)
    }
}

/**
 * Lays out a left slot, a fixed-size connector and a right slot in one row.
 */
@Composable
private fun TransferRow(
    left: @Composable () -> Unit,
    green: Boolean,
    pending: Boolean,
    active: Boolean,
    offset: Float,
    right: @Composable () -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        left()
        // The 52×28 dp box fixes the connector area, so swapping the 4 dp line for the clock icon
        // does not move the slots beside it.
        Box(
            Modifier.size(52.dp, 28.dp),
            contentAlignment = Alignment.Center
        ) {
            // Precedence is green, then pending clock, then aqua line, so a row that is both green
            // and pending shows green.
            if (green) {
                Box(
                    Modifier
                        .size(52.dp, 4.dp)
                        .background(ReUseThemeTokens.green, RoundedCornerShape(50))
                )
            } else if (pending) {
                // Undelivered offer: a clock instead of a line.
                Icon(Icons.Filled.Schedule, contentDescription = null, tint = ReUseThemeTokens.secondary)
            } else {
                // The line is full aqua while its step runs and faded to 25 % alpha before or
                // after it.
                Box(
                    Modifier
                        .size(52.dp, 4.dp)
                        .background(
                            if (active) ReUseThemeTokens.aqua else ReUseThemeTokens.aqua.copy(alpha = 0.25f),
                            RoundedCornerShape(50)
                        )
                )
            }
        }
        right()
    }
}
