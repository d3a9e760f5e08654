/*
 * Shows a listing's photos in a horizontal pager with arrow buttons, optional page dots and
 * optional pinch zoom. The main composable decodes its inputs to bitmaps once per change of input
 * and shows a placeholder when none decode. Otherwise one scale and offset is shared by all pages
 * and applied only to the page in view. The two short overloads map the detail screen's and the
 * sell screen's parameter names onto the main one. CarouselButton draws the round translucent
 * buttons.
 */
package com.example.reuse.ui.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.reuse.model.Listing
import com.example.reuse.theme.ReUseThemeTokens
import kotlinx.coroutines.launch

/**
 * A listing's photos, one at a time: swipe or the arrows page through them, and with
 * showIndicators a dot marks the current page. photoDatas (decoded bytes) win over
 * allImageBase64; bytes that don't decode are skipped, and with no photo at all a placeholder
 * shows imageSymbol on tintColor. zoomable photos pinch-zoom in place; the close button resets
 * the zoom. photoURL is taken for the callers' sake: nothing here loads URLs.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ListingPhotoCarousel(
    photoDatas: List<ByteArray>,
    modifier: Modifier = Modifier,
    allImageBase64: List<String> = emptyList(),
    photoURL: String? = null,
    imageSymbol: String? = null,
    tintColor: Color = ReUseThemeTokens.imagePlaceholder,
    height: Dp = 200.dp,
    zoomable: Boolean = false,
    showIndicators: Boolean = false,
    fillsWidth: Boolean = true,
) {
    // Decoding is remembered on the two input lists, so it reruns only when a caller passes
    // different lists. Base64 strings are used only when photoDatas is empty. Entries that fail to
    // decode drop out, so three inputs with one broken give a two-page pager.
    val photos = remember(photoDatas, allImageBase64) {
        photoDatas.ifEmpty { allImageBase64.mapNotNull { Listing.decodeBase64Image(it) } }
            .mapNotNull { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
    }
    // The placeholder and the pager share this box, so the height stays the same with or without
    // photos.
    val box = modifier.then(if (fillsWidth) Modifier.fillMaxWidth() else Modifier).height(height)
    if (photos.isEmpty()) {
        Box(box.background(tintColor.copy(alpha = 0.25f)), contentAlignment = Alignment.Center) {
            // The symbol is a third of the height, about 66.67dp at the 200dp default.
            SfSymbolIcon(imageSymbol, tint = tintColor, size = height / 3)
        }
        // Returning here means no pager or zoom state is created for an empty list.
        return
    }
    // The page count reads photos.size, which is at least one at this point.
    val pager = rememberPagerState { photos.size }
    val scope = rememberCoroutineScope()
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    // The zoom is clamped to 1..4. At scale 3, a pinch of 1.5 would give 4.5 and stops at 4. Once
    // the scale is back at 1 the offset resets, so the photo returns centred.
    val zoom = rememberTransformableState { zoomChange, panChange, _ ->
        scale = (scale * zoomChange).coerceIn(1f, 4f)
        offset = if (scale == 1f) Offset.Zero else offset + panChange
    }
    Box(box) {
        // Swiping is off while zoomed, so a drag pans the photo instead of changing page.
        HorizontalPager(pager, Modifier.fillMaxSize(), userScrollEnabled = scale == 1f) { page ->
            val current = page == pager.currentPage
            Image(
                photos[page],
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxSize()
                    .then(if (zoomable) Modifier.transformable(zoom, canPan = { scale > 1f }) else Modifier)
                    .graphicsLayer {
                        // Only the page in view takes the shared scale and offset. Neighbouring
                        // pages shown mid-swipe stay at scale 1.
                        if (current) {
                            scaleX = scale; scaleY = scale; translationX = offset.x; translationY = offset.y
                        }
                    },
            )
        }
        // Paging resets the zoom, so a new photo always starts whole.
        fun go(page: Int) = scope.launch { scale = 1f; offset = Offset.Zero; pager.animateScrollToPage(page) }
        // The arrows appear only where a neighbour exists: no left arrow on the first page and,
        // below, no right arrow on the last.
        if (pager.currentPage > 0) {
            CarouselButton(Modifier.align(Alignment.CenterStart), leftArrowIcon) { go(pager.currentPage - 1) }
        }
        if (pager.currentPage < photos.size - 1) {
            CarouselButton(Modifier.align(Alignment.CenterEnd), rightArrowIcon) { go(pager.currentPage + 1) }
        }
        // Shown only while zoomed. It resets scale and offset without changing page.
        if (scale > 1f) {
            CarouselButton(Modifier.align(Alignment.TopEnd), closeIcon) { scale = 1f; offset = Offset.Zero }
        }
        // Dots are drawn only for two or more photos. The current dot is opaque and marked
        // selected for accessibility.
        if (showIndicators && photos.size > 1) {
            Row(
                Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                repeat(photos.size) { i ->
                    Box(
                        Modifier
                            .size(7.dp)
                            .background(Color.White.copy(alpha = if (i == pager.currentPage) 1f else 0.45f), CircleShape)
                            .semantics { selected = i == pager.currentPage },
                    )
                }
            }
        }
    }
}

/** ListingDetailScreen's form. */
@Composable
fun ListingPhotoCarousel(
    photos: List<ByteArray>,
    modifier: Modifier = Modifier,
    allImageBase64: List<String> = emptyList(),
    photoURL: String? = null,
    symbol: String? = null,
    tint: Color = ReUseThemeTokens.imagePlaceholder,
    height: Dp = 200.dp,
    showIndicators: Boolean = false,
) = ListingPhotoCarousel(
    photoDatas = photos, modifier = modifier, allImageBase64 = allImageBase64, photoURL = photoURL,
    imageSymbol = symbol, tintColor = tint, height = height, showIndicators = showIndicators,
)

/** The sell screen's form: the photos picked so far. */
@Composable
fun ListingPhotoCarousel(
    photoDatas: List<ByteArray>,
    placeholderSymbol: String?,
    accentColor: Color,
    height: Dp,
    fillsWidth: Boolean = true,
    modifier: Modifier = Modifier,
) = ListingPhotoCarousel(
    photoDatas = photoDatas, modifier = modifier, imageSymbol = placeholderSymbol, tintColor = accentColor,
    height = height, fillsWidth = fillsWidth,
)

@Composable
private fun CarouselButton(modifier: Modifier, icon: @Composable () -> Unit, onClick: () -> Unit) {
    // clickable follows padding and size, so the 30dp circle responds to taps and the 6dp inset
    // around it does not.
    Box(
        modifier
            .padding(6.dp)
            .size(30.dp)
            .background(Color.Black.copy(alpha = 0.35f), CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { icon() }
}
