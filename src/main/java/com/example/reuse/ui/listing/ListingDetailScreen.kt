/*
 * Shows one marketplace listing with its photos, details, a seller card and message and offer
 * actions, and opens another listing, a chat or a seller profile by replacing its own content when
 * one of its state variables is set. Each composition reads the listing back from the store and
 * uses the passed one only when the store has none. Photos are fetched and cached once per listing
 * id when the store has none. Boolean flags drive the login, blocked-chat, delete and offer
 * dialogs. A sent offer first plays a transfer overlay, and the chat opens only when that overlay
 * finishes.
 */
package com.example.reuse.ui.listing

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.example.reuse.config.ReUseAPIConfig
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.Listing
import com.example.reuse.network.AuthService
import com.example.reuse.theme.ReUseFont
import com.example.reuse.theme.ReUseThemeTokens
import com.example.reuse.ui.LocalAuthSession
import com.example.reuse.ui.LocalMarketplaceStore
import com.example.reuse.ui.components.AeroBackground
import com.example.reuse.ui.components.AeroGlassPanel
import com.example.reuse.ui.components.AquaButton
import com.example.reuse.ui.components.AquaStyle
import com.example.reuse.ui.components.ListingPhotoCarousel
import com.example.reuse.ui.components.TransferFlowKind
import com.example.reuse.ui.components.TransferStatusOverlay
import com.example.reuse.ui.messages.ChatDetailScreen
import com.example.reuse.ui.profile.UserPublicProfileScreen
import com.example.reuse.util.PriceInputFilter
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ListingDetailScreen(listing: Listing, onBack: () -> Unit) {
    val store = LocalMarketplaceStore.current
    val auth = LocalAuthSession.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These values are read and thrown away; the read itself is their only use here.
    LocalizationStore.language
    LocalizationStore.revision

    // Preferring the store copy means favourites, price or other store changes show up at once.
    // The argument covers a listing the store doesn't hold, such as one opened before the store
    // has loaded it.
    val current = store.listing(listing.id) ?: listing

    var priceText by remember { mutableStateOf("") }
    // When non-null, the whole screen is replaced by that chat until the chat's back action clears
    // it.
    var activeChatId by remember { mutableStateOf<UUID?>(null) }
    // Holds the chat an offer was just sent to, so the chat opens only after the offer overlay
    // finishes.
    var offerChatId by remember { mutableStateOf<UUID?>(null) }
    var showOfferDialog by remember { mutableStateOf(false) }
    var showLoginAlert by remember { mutableStateOf(false) }
    var showSellerAlert by remember { mutableStateOf(false) }
    // Set from the seller profile's listing tap, which opens that listing as a nested copy of this
    // screen.
    var selectedListing by remember { mutableStateOf<Listing?>(null) }
    var showSellerProfile by remember { mutableStateOf(false) }
    // While true, the ASIN text is swapped for the localized "copied" text.
    var showCopyHint by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }

    // While true, the price-offer transfer overlay is drawn over the listing.
    var offerOverlayReveal by remember { mutableStateOf(false) }

    // Same fetch-and-cache rule as ListingCard, for a listing opened without a card having loaded
    // its photos (e.g. from a link): the server's listing list carries no images.
    LaunchedEffect(current.id) {
        // Listings without an image skip the fetch, as do listings whose photos are already
        // cached. This keeps reopening a listing from fetching again.
        if (!current.hasImage || store.photoDatas(current.id).isNotEmpty()) return@LaunchedEffect
        // Network or decode failures are swallowed, so the carousel falls back to its other
        // sources. No retry happens until the listing id changes.
        runCatching {
            val payload = AuthService().fetchListingImage(current.id.toString(), current.country)
            val photos = payload.imagesBase64.mapNotNull { Listing.decodeBase64Image(it) }
            // The multi-image list wins. If it is empty or none of it decodes, the single image is
            // tried. If that also fails, an empty list is cached.
            store.cacheListingPhotos(current.id, photos.ifEmpty { listOfNotNull(Listing.decodeBase64Image(payload.imageBase64)) })
        }
    }

    // These early returns run after every remember call above, so this screen's state survives
    // while a nested screen is shown and comes back when that screen's back action clears its
    // flag. Order matters: a nested listing beats a chat, and a chat beats the seller profile. The
    // dialogs at the end are skipped as well.
    selectedListing?.let { sl ->
        ListingDetailScreen(sl) { selectedListing = null }
        return
    }

    activeChatId?.let { id ->
        ChatDetailScreen(id, { activeChatId = null }, false)
        return
    }

    // A seller username opens the public profile by name. The store's seller record is only the
    // fallback.
    if (showSellerProfile && current.sellerUsername.isNotEmpty()) {
        UserPublicProfileScreen(current.sellerUsername) { showSellerProfile = false }
        return
    }

    if (showSellerProfile) {
        val seller = store.seller(current)
        if (seller != null) {
            // Tapping a listing on the seller's page closes the profile and opens that listing. An
            // id the store doesn't know is ignored and the profile stays open.
            SellerProfileScreen(seller, { showSellerProfile = false }, { lid ->
                store.listing(lid)?.let {
                    showSellerProfile = false
                    selectedListing = it
                }
            })
            return
        }
        // No seller data to show: drop the request and render the listing
        showSellerProfile = false
    }

    Box(Modifier.fillMaxSize()) {
        AeroBackground()
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding(),
        ) {
            TopAppBar(
                title = {},
                navigationIcon = { IconButton(onClick = onBack) { Text("←") } },
                actions = {
                    if (store.isCurrentUserSeller(current)) {
                        IconButton(onClick = { showDeleteConfirm = true }) {
                            Text("🗑")
                        }
                    }
                    IconButton(onClick = { store.toggleFavorite(current.id) }) {
                        Icon(
                            if (store.isFavorite(current.id)) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                            null,
                            tint = if (store.isFavorite(current.id)) ReUseThemeTokens.heart else ReUseThemeTokens.text,
                        )
                    }
                    IconButton(onClick = {
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            // The shared link is built from the ASIN, not the internal UUID.
                            putExtra(Intent.EXTRA_TEXT, ReUseAPIConfig.shareURL(current.asin).toString())
                        }
                        context.startActivity(Intent.createChooser(intent, null))
                    }) { Text("↗") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )

            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The carousel gets the decoded photos cached by the effect above, plus the
                // base64, URL and symbol data it can fall back on.
                ListingPhotoCarousel(
                    photos = store.photoDatas(current.id),
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Transparent, RoundedCornerShape(18.dp)),
                    allImageBase64 = current.allImageBase64,
                    photoURL = current.photoURL,
                    symbol = current.imageSymbol,
                    tint = current.tintColor,
                    height = 280.dp,
                    showIndicators = true,
                )

                AeroGlassPanel {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(current.priceDisplay, style = ReUseFont.display(28f))
                        Text(LocalizationStore.listingTitle(current), style = ReUseFont.title(18f))
                        Text(current.condition.displayLabel(), color = ReUseThemeTokens.secondary, style = ReUseFont.caption(13f))
                        Text(current.categoryPathLabel, color = ReUseThemeTokens.greenDark, style = ReUseFont.caption(12f))
                        HorizontalDivider(color = Color.Black.copy(alpha = 0.15f))
                        Text(LocalizationStore.t("listing.description"), style = ReUseFont.title(15f))
                        Text(LocalizationStore.listingDescription(current), style = ReUseFont.body(15f))
                        HorizontalDivider(color = Color.Black.copy(alpha = 0.15f))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The label and value use very small font sizes, so the ASIN reads as
                            // a footnote.
                            Text("${LocalizationStore.t("listing.asin")} ", color = ReUseThemeTokens.secondary, fontSize = 6.5.sp)
                            Text(
                                if (showCopyHint) LocalizationStore.t("listing.copied") else current.asin,
                                modifier = Modifier.clickable {
                                    // Tapping copies the ASIN to the clipboard and shows the
                                    // "copied" hint for 1500 ms. Each tap starts its own timer, so
                                    // after rapid taps the first timer to end clears the hint.
                                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    clipboard.setPrimaryClip(ClipData.newPlainText("asin", current.asin))
                                    showCopyHint = true
                                    scope.launch { delay(1500); showCopyHint = false }
                                },
                                color = if (showCopyHint) ReUseThemeTokens.greenDark else ReUseThemeTokens.text,
                                fontSize = 7.6.sp,
                            )
                        }
                    }
                }

                // The card appears when either seller source exists, which matches the two
                // seller-profile branches above, so tapping it always leads somewhere.
                if (current.sellerUsername.isNotEmpty() || store.seller(current) != null) {
                    AeroGlassPanel(Modifier.clickable { showSellerProfile = true }) {
                        Row(
                            Modifier.padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The name comes from the username, then the store seller's name, then
                            // "?".
                            val sellerName = current.sellerUsername.ifEmpty { store.seller(current)?.name ?: "?" }
                            Box(
                                Modifier
                                    .size(48.dp)
                                    .background(ReUseThemeTokens.brandGradient, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    sellerName.take(2).uppercase(),
                                    color = Color.White,
                                    style = ReUseFont.title(14f),
                                )
                            }
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(sellerName, style = ReUseFont.title(15f))
                                // An empty country shows an em dash instead of an empty line.
                                Text(current.country.ifEmpty { "—" }, color = ReUseThemeTokens.secondary, style = ReUseFont.caption(12f))
                            }
                            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = ReUseThemeTokens.secondary)
                        }
                    }
                }
            }

            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // On the user's own listing, a note replaces both buttons.
                if (store.wouldMessageSelf(current)) {
                    Text(LocalizationStore.t("listing.self"), color = ReUseThemeTokens.secondary, style = ReUseFont.caption(12f))
                } else {
                    AquaButton(LocalizationStore.t("listing.message"), Modifier.width(118.dp), true, AquaStyle.Graphite) {
                        // Guests get the login alert. Signed-in users open or create the chat. A
                        // null chat shows the blocked alert instead of navigating.
                        if (!auth.isLoggedIn) {
                            showLoginAlert = true
                        } else {
                            val chat = store.startOrOpenChat(current)
                            if (chat == null) showSellerAlert = true else activeChatId = chat.id
                        }
                    }
                    // The offer button is only offered on negotiable listings.
                    if (current.isNegotiable) {
                        Spacer(Modifier.width(8.dp))
                        AquaButton(LocalizationStore.t("listing.offer"), Modifier.width(148.dp), true, AquaStyle.Green) {
                            if (!auth.isLoggedIn) {
                                showLoginAlert = true
                            } else {
                                // The amount field is cleared each time the dialog opens, so an
                                // earlier unsent amount is not reused.
                                priceText = ""
                                showOfferDialog = true
                            }
                        }
                    }
                }
            }
        }

        if (offerOverlayReveal) {
            // The overlay's finish callback hides it and then moves to the offer chat. It clears
            // offerChatId so the chat isn't reopened later.
            TransferStatusOverlay(TransferFlowKind.PriceOffer, true) {
                offerOverlayReveal = false
                offerChatId?.let {
                    activeChatId = it
                    offerChatId = null
                }
            }
        }
    }

    // The dialogs are composed after the Box, and the early returns above skip them, so they
    // appear only over the listing view.
    if (showLoginAlert) {
        AlertDialog(
            onDismissRequest = { showLoginAlert = false },
            confirmButton = { TextButton(onClick = { showLoginAlert = false }) { Text("OK") } },
            title = { Text(LocalizationStore.t("listing.loginNeeded")) },
            text = { Text(LocalizationStore.t("listing.loginHint")) },
        )
    }

    if (showSellerAlert) {
        AlertDialog(
            onDismissRequest = { showSellerAlert = false },
            confirmButton = { TextButton(onClick = { showSellerAlert = false }) { Text("OK") } },
            title = { Text(LocalizationStore.t("listing.notPossible")) },
            text = { Text(LocalizationStore.t("listing.selfBlocked")) },
        )
    }

    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm = false
                    scope.launch {
                        // The delete runs in the composition's coroutine scope, so it is cancelled
                        // if this screen leaves composition first.
                        deleteListingAndGoBack(store, current, onBack)
                    }
                }) { Text(LocalizationStore.t("listing.delete")) }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm = false }) { Text("Cancel") } },
            title = { Text(LocalizationStore.t("listing.delete")) },
            text = { Text(LocalizationStore.t("listing.delete.archiveHint")) },
        )
    }

    if (showOfferDialog) {
        // Send is enabled by checking the raw field text. The click checks again on the trimmed
        // and filtered amount, so text that passes the first check can still do nothing when
        // clicked.
        AlertDialog(
            onDismissRequest = { showOfferDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val amount = PriceInputFilter.filter(priceText.trim())
                        if (!PriceInputFilter.isValidOffer(amount)) return@TextButton
                        val chat = store.startOrOpenChat(current)
                        if (chat == null) {
                            // The offer dialog stays open behind this alert, so the typed amount
                            // is kept. No offer is sent.
                            showSellerAlert = true
                            return@TextButton
                        }
                        store.sendPriceOffer(amount, current.currency, chat.id)
                        showOfferDialog = false
                        offerChatId = chat.id
                        offerOverlayReveal = true
                    },
                    enabled = PriceInputFilter.isValidOffer(priceText),
                ) { Text("Send") }
            },
            dismissButton = { TextButton(onClick = { showOfferDialog = false }) { Text("Cancel") } },
            title = { Text("Make an offer") },
            text = {
                Column {
                    // The localized template's "%s" is replaced with the listing's formatted
                    // price.
                    Text(
                        LocalizationStore.t("listing.offer.currentPrice").replace("%s", current.priceDisplay),
                        color = ReUseThemeTokens.secondary,
                        style = ReUseFont.caption(13f),
                    )
                    Spacer(Modifier.height(8.dp))
                    // Every keystroke goes through PriceInputFilter.filter, so the field only ever
                    // holds what the filter keeps.
                    OutlinedTextField(
                        priceText,
                        { priceText = PriceInputFilter.filter(it) },
                        label = { Text("${current.currency} ${LocalizationStore.t("sell.amount")}") },
                    )
                    // A hint shown under the field about the expected number format.
                    Text(
                        LocalizationStore.t("listing.offer.numberHint"),
                        color = ReUseThemeTokens.secondary,
                        style = ReUseFont.caption(11f),
                    )
                }
            },
        )
    }
}
