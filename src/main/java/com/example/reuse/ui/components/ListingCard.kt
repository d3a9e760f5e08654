/*
 * Renders a marketplace listing either as a fixed-height grid card or as a compact list row, both
 * reading cached photos from the store supplied by LocalMarketplaceStore. Each composable starts a
 * launched effect that, only when the listing claims an image but neither the store cache nor the
 * listing's own base64 list holds one, fetches the image payload, decodes it and caches the result
 * in the store. The photo carousel is given store.photoDatas(listing.id) on each composition,
 * alongside the listing's inline images, URL and symbol. Network or decode failures are swallowed,
 * so a failed fetch just leaves the cache unchanged.
 */
package com.example.reuse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.Listing
import com.example.reuse.network.AuthService
import com.example.reuse.theme.ReUseFont
import com.example.reuse.theme.ReUseThemeTokens
import com.example.reuse.ui.LocalMarketplaceStore

/**
 * Grid card. The photo and info areas both use fixed heights, and the title is capped at two
 * lines, so the card's height does not depend on its text.
 */
@Composable
fun ListingCard(
    listing: Listing,
    modifier: Modifier = Modifier,
    isFavorite: Boolean = false,
    onFavoriteClick: (() -> Unit)? = null,
    onClick: () -> Unit = {}
) {
    val store = LocalMarketplaceStore.current
    // The value is discarded. The line only performs the read during composition, ahead of the
    // localized title built below.
    LocalizationStore.language
    val photoHeight = ReUseThemeTokens.s(125.dp)
    val infoHeight = ReUseThemeTokens.s(74.dp)
    val shape = RoundedCornerShape(14.dp)
    
    // The effect is keyed on id, hasImage and allImageBase64, so it restarts only when one of
    // these changes. It is cancelled when the card leaves composition.
    LaunchedEffect(listing.id, listing.hasImage, listing.allImageBase64) {
        // Check both the store's cached photos and the listing's own allImageBase64
        // before deciding to fetch from the server.
        val hasAnyImages = store.photoDatas(listing.id).isNotEmpty() ||
            listing.allImageBase64.isNotEmpty()
        // The fetch is skipped when the listing reports no image or when images already exist. For
        // example, hasImage true with an empty cache and an empty allImageBase64 continues to the
        // fetch.
        if (!listing.hasImage || hasAnyImages) return@LaunchedEffect
        // Any exception from the request or from decoding is caught and dropped. Nothing is
        // retried until one of the effect keys changes.
        runCatching {
            val payload = AuthService().fetchListingImage(listing.id.toString(), listing.country)
            val decodedImages = payload.imagesBase64.mapNotNull { Listing.decodeBase64Image(it) }
            val decodedSingle = Listing.decodeBase64Image(payload.imageBase64)?.let { listOf(it) }.orEmpty()
            val decodedThumb = Listing.decodeBase64Image(payload.imageThumbBase64)?.let { listOf(it) }.orEmpty()
            // Fallback order is the full image list, then the single image, then the thumbnail.
            // For example, three list entries where one fails to decode cache two images, and if
            // none decode, the single image is tried next.
            val toCache = decodedImages.ifEmpty { decodedSingle.ifEmpty { decodedThumb } }
            // When nothing decodes, the store is left untouched, so a later key change will fetch
            // again.
            if (toCache.isNotEmpty()) {
                store.cacheListingPhotos(listing.id, toCache)
            }
        }
    }

    // Shadow comes before clip so it draws outside the rounded shape. Background, border and the
    // click ripple come after the clip and stay inside the corners.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(5.dp, shape, ambientColor = ReUseThemeTokens.aqua.copy(alpha = 0.14f))
            .clip(shape)
            .background(Color.White.copy(alpha = 0.92f))
            .border(1.dp, Color.White.copy(alpha = 0.85f), shape)
            .clickable(onClick = onClick)
            .padding(1.dp)
    ) {
        // Only the top corners are rounded here, which matches the outer card shape above the info
        // area.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(photoHeight)
                .clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp))
        ) {
            ListingPhotoCarousel(
                photoDatas = store.photoDatas(listing.id),
                allImageBase64 = listing.allImageBase64,
                photoURL = listing.photoURL,
                imageSymbol = listing.imageSymbol,
                tintColor = listing.tintColor,
                height = photoHeight,
                zoomable = true,
            )
            // A gradient is layered over the photo: light at the top, clear in the middle,
            // slightly dark at the bottom.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.White.copy(alpha = 0.28f),
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.12f)
                            )
                        )
                    )
            )
            // The heart button appears only when a callback is supplied. Its own clickable takes
            // the tap, so touching it does not also fire the card's onClick.
            if (onFavoriteClick != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(7.dp)
                        .size(28.dp)
                        .background(Color.White.copy(alpha = 0.85f), CircleShape)
                        .clickable(onClick = onFavoriteClick),
                    contentAlignment = Alignment.Center
                ) {
                    // Both the icon shape and its tint follow isFavorite: a filled heart in the
                    // heart colour, or an outlined one in the text colour.
                    Icon(
                        imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = if (isFavorite) ReUseThemeTokens.heart else ReUseThemeTokens.text
                    )
                }
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(infoHeight)
                .padding(horizontal = 8.dp, vertical = 6.dp)
        ) {
            Text(
                text = listing.priceDisplay,
                style = ReUseFont.title(15f),
                color = ReUseThemeTokens.text,
                maxLines = 1
            )
            Text(
                text = LocalizationStore.listingTitle(listing),
                style = ReUseFont.body(12f),
                color = ReUseThemeTokens.text,
                maxLines = 2
            )
            // The weighted spacer absorbs the leftover height of the fixed info column, pinning
            // the condition label to the bottom whether the title uses one line or two.
            Spacer(Modifier.weight(1f))
            Text(
                text = listing.condition.displayLabel(),
                style = ReUseFont.caption(11f),
                color = ReUseThemeTokens.secondary,
                maxLines = 1
            )
        }
    }
}

/**
 * List-row variant. It has no fixed height and no favorite button, and its thumbnail is a 72dp
 * square.
 */
@Composable
fun ListingRow(
    listing: Listing,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {}
) {
    val store = LocalMarketplaceStore.current
    LocalizationStore.language
    val shape = RoundedCornerShape(12.dp)
    // Same fetch-and-cache logic as the card, with the same keys, skip rule and fallback order.
    LaunchedEffect(listing.id, listing.hasImage, listing.allImageBase64) {
        val hasAnyImages = store.photoDatas(listing.id).isNotEmpty() ||
            listing.allImageBase64.isNotEmpty()
        if (!listing.hasImage || hasAnyImages) return@LaunchedEffect
        runCatching {
            val payload = AuthService().fetchListingImage(listing.id.toString(), listing.country)
            val decodedImages = payload.imagesBase64.mapNotNull { Listing.decodeBase64Image(it) }
            val decodedSingle = Listing.decodeBase64Image(payload.imageBase64)?.let { listOf(it) }.orEmpty()
            val decodedThumb = Listing.decodeBase64Image(payload.imageThumbBase64)?.let { listOf(it) }.orEmpty()
            val toCache = decodedImages.ifEmpty { decodedSingle.ifEmpty { decodedThumb } }
            if (toCache.isNotEmpty()) {
                store.cacheListingPhotos(listing.id, toCache)
            }
        }
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Color.White.copy(alpha = 0.85f))
            .border(1.dp, Color.White.copy(alpha = 0.55f), shape)
            .clickable(onClick = onClick)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The thumbnail is clipped to a 10dp rounded square and passes the same height so the
        // carousel fills it.
        ListingPhotoCarousel(
            photoDatas = store.photoDatas(listing.id),
            allImageBase64 = listing.allImageBase64,
            photoURL = listing.photoURL,
            imageSymbol = listing.imageSymbol,
            tintColor = listing.tintColor,
            height = 72.dp,
            modifier = Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(10.dp)),
            zoomable = true,
        )
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the text column all width left after the thumbnail and spacer, so the
        // title wraps within two lines instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = listing.priceDisplay,
                style = ReUseFont.title(15f),
                color = ReUseThemeTokens.text
            )
            Text(
                text = LocalizationStore.listingTitle(listing),
                style = ReUseFont.body(14f),
                color = ReUseThemeTokens.text,
                maxLines = 2
            )
            Text(
                text = listing.condition.displayLabel(),
                style = ReUseFont.caption(12f),
                color = ReUseThemeTokens.secondary
            )
        }
    }
}
