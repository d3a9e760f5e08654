package com.example.reuse.ui.sell

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.theme.ReUseFont
import com.example.reuse.theme.ReUseThemeTokens
import com.example.reuse.ui.components.ListingPhotoCarousel

// Photo section: the photo carousel or the empty-photo prompt,
// the change/add label that opens the image picker, and the photo hint.
@Composable
private fun SellPhotoSection(
    launcher: ManagedActivityResultLauncher<String, *>,
    state: MutableState<SellDraft>
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Background and border share the same 12dp shape so their corners line up. The border is
        // thin and white when there are photos, and thicker with the heart tint when there are
        // none.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(140.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            ReUseThemeTokens.sky,
                            ReUseThemeTokens.aqua.copy(alpha = 0.55f)
                        )
                    ),
                    RoundedCornerShape(12.dp)
                )
                .border(
                    if (state.value.hasPhoto) 1.dp else 2.dp,
                    if (state.value.hasPhoto) Color.White.copy(alpha = 0.8f)
                    else ReUseThemeTokens.heart.copy(alpha = 0.85f),
                    RoundedCornerShape(12.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // Reading state.value here makes this section recompose when the draft changes. The
            // carousel gets the same 140dp height as the box.
            if (state.value.hasPhoto) {
                ListingPhotoCarousel(
                    state.value.photoDatas,
                    placeholderSymbol = "camera.fill",
                    accentColor = ReUseThemeTokens.aqua,
                    height = 140.dp,
                    fillsWidth = true
                )
            } else {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The icon has no content description because the text below carries the
                    // meaning.
                    Icon(
                        Icons.Default.CameraAlt,
                        contentDescription = null,
                        modifier = Modifier.height(28.dp),
                        tint = Color.White
                    )
                    Text(
                        LocalizationStore.t("sell.photos"),
                        color = Color.White,
                        style = ReUseFont.body(14f)
                    )
                    // Every "%d" in the hint is replaced with the fixed value "10", not a count
                    // from the draft.
                    Text(
                        LocalizationStore.t("sell.photosHint").replace("%d", "10"),
                        color = Color.White.copy(alpha = 0.9f),
                        style = ReUseFont.caption(11f)
                    )
                }
            }
        }
        Text(
            if (state.value.hasPhoto)
                LocalizationStore.t("sell.photosChange").replace("%d", state.value.photoDatas.size.toString())
            else LocalizationStore.t("sell.photos"),
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White.copy(alpha = 0.55f), RoundedCornerShape(8.dp))
                .clickable { launcher.launch("image/*") }
                .padding(vertical = 10.dp)
                .padding(horizontal = 8.dp),
            style = ReUseFont.body(14f)
        )
        Text(
            LocalizationStore.t("sell.photosOnly"),
            color = ReUseThemeTokens.secondary,
            style = ReUseFont.caption(11f)
        )
    }
}
