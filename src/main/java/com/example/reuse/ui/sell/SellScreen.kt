package com.example.reuse.ui.sell

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.reuse.data.AuthSession
import com.example.reuse.data.MarketplaceStore
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.CountryFolderMap
import com.example.reuse.model.CurrencyCatalog
import com.example.reuse.model.SellDraft
import com.example.reuse.network.AuthService
import com.example.reuse.theme.ReUseFont
import com.example.reuse.theme.ReUseThemeTokens
import com.example.reuse.ui.category.CategoryPickerFlow
import com.example.reuse.ui.components.AeroBackground
import com.example.reuse.ui.components.AeroGlassPanel
import com.example.reuse.ui.components.AquaButton
import com.example.reuse.ui.components.AquaStyle
import com.example.reuse.ui.components.ScreenTitle
import com.example.reuse.ui.components.TransferFlowKind
import com.example.reuse.ui.components.TransferStatusOverlay
import com.example.reuse.ui.localAuthSession
import com.example.reuse.ui.localMarketplaceStore
import kotlinx.coroutines.launch

@Composable
fun SellScreen(onBack: () -> Unit = {}) {
    val store = localMarketplaceStore.current
    val auth = localAuthSession.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only read, never used: if these are snapshot state, reading them here makes a language
    // change recompose the screen so every t() lookup below is fetched again.
    LocalizationStore.language
    LocalizationStore.revision
    // Computed once per composition. A blank folder uses the catalog default, and later folder
    // changes are handled by the effect keyed on auth.countryFolder.
    var draft by remember {
        val code = if (auth.countryFolder.isNotBlank()) {
            CountryFolderMap.currencyCode(auth.countryFolder)
        } else {
            CurrencyCatalog.defaultCode()
        }
        mutableStateOf(SellDraft(currencyCode = code))
    }
    var isCategoryPickerOpen by remember { mutableStateOf(false) }
    var transferMessage by remember { mutableStateOf("") }
    var currencies by remember { mutableStateOf(CurrencyCatalog.sortedForCurrentLocale()) }
    var countries by remember { mutableStateOf(emptyList<String>()) }
    var isPublishing by remember { mutableStateOf(false) }
    var isTransferVisible by remember { mutableStateOf(false) }
    var isUploadingPhotos by remember { mutableStateOf(false) }
    var isPhotoPickerOpen by remember { mutableStateOf(false) }
    var pendingId by remember { mutableStateOf<String?>(null) }
    var isDraftSaved by remember { mutableStateOf(false) }
    var hasAttemptedPublish by remember { mutableStateOf(false) }
    var hasFormErrors by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var userPickedCurrency by remember { mutableStateOf(false) }

    // Only an empty folder becomes "Other". This value is the field placeholder and the default
    // publish country.
    val countryFolder = auth.countryFolder.ifEmpty { "Other" }
    // A whitespace-only entry counts as empty and falls back to the folder.
    val effectivePublishCountry = draft.publishCountry.trim().ifEmpty { countryFolder }

    // Übernimmt die Währung des Landesordners, solange keine eigene gewählt wurde.
    fun applyCurrencyForCountryFolder(folder: String) {
        // Once a currency counts as chosen by the user, the country folder no longer overrides it.
        if (userPickedCurrency) return
        val code = CountryFolderMap.currencyCode(folder)
        // The folder's currency is applied only if the loaded catalog offers that code. Otherwise
        // the current code stays.
        if (currencies.any { it.code == code }) {
            draft = draft.copy(currencyCode = code)
        }
    }

    LaunchedEffect(Unit) {
        // A failed request yields an empty list instead of an error, and the names are sorted
        // alphabetically.
        val fetched = runCatching { AuthService().countries() }.getOrNull().orEmpty().sorted()
        countries = fetched
        // Falls back to the user's own folder so the list is not left empty when the fetch gave
        // nothing.
        if (countries.isEmpty() && auth.countryFolder.isNotEmpty()) {
            countries = listOf(auth.countryFolder)
        }
        applyCurrencyForCountryFolder(auth.countryFolder)
    }
    // Runs on first composition and again whenever the folder changes, so the currency follows the
    // signed-in user's folder.
    LaunchedEffect(auth.countryFolder) {
        if (!userPickedCurrency) {
            applyCurrencyForCountryFolder(auth.countryFolder)
        }
    }


    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents(),
    ) { uris ->
        scope.launch {
            // Uploads are prepared off the click path, and the draft is copied only once they are
            // ready. A cancelled picker delivers an empty list, which appends nothing.
            val prepared = prepareUploads(context, uris)
            draft = draft.copy(
                localUris = draft.localUris + uris,
                preparedUploads = draft.preparedUploads + prepared,
            )
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AeroBackground()
        // Signed-out users see only the login hint. The form, the photo picker and the publish
        // button are not composed for them.
        if (!auth.isLoggedIn()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                ScreenTitle(LocalizationStore.t("sell.title"))
                Text(LocalizationStore.t("sell.needLogin"), color = ReUseThemeTokens.secondary, style = ReUseFont.body(14f))
                Text(LocalizationStore.t("sell.goProfile"), color = ReUseThemeTokens.secondary, style = ReUseFont.caption(13f))
            }
        } else {
        // Oben Galerie, darunter eine Karte für die Produktdaten, dann Aktion.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ScreenTitle(LocalizationStore.t("sell.title"))
            Spacer(Modifier.height(8.dp))
            AeroGlassPanel {
                Column {
                    // Removing a photo drops the same index from localUris and preparedUploads, so
                    // the two lists are kept parallel: both are appended together in the picker
                    // callback.
                    SellPhotoSection(
                        photos = draft.localUris,
                        preparedUploads = draft.preparedUploads,
                        onAddPhotos = { photoPicker.launch("image/*") },
                        onRemovePhoto = { index ->
                            draft = draft.copy(
                                localUris = draft.localUris.filterIndexed { i, _ -> i != index },
                                preparedUploads = draft.preparedUploads.filterIndexed { i, _ -> i != index },
                            )
                        },
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            AeroGlassPanel {
                Column {
                    ScreenTitle(LocalizationStore.t("sell.extrasTitle"))
                    Spacer(Modifier.height(8.dp))
                    AeroField(
                        label = LocalizationStore.t("sell.titlePlaceholderLabel"),
                        placeholder = LocalizationStore.t("sell.titlePlaceholder"),
                        value = draft.title,
                        onValueChange = { draft = draft.copy(title = it) },
                        isError = isDraftSaved && draft.title.trim().isEmpty(),
                    )
                    AeroField(
                        label = LocalizationStore.t("sell.descriptionLabel"),
                        placeholder = LocalizationStore.t("sell.descriptionPlaceholder"),
                        value = draft.description,
                        singleLine = false,
                        height = 72,
                        onValueChange = { draft = draft.copy(description = it) },
                    )
                    // " *" is appended only when the translation has no asterisk of its own, so
                    // the required mark never appears twice.
                    AeroFieldWithTrailingIcon(
                        label = if (LocalizationStore.t("sell.price").contains("*")) LocalizationStore.t("sell.price") else LocalizationStore.t("sell.price") + " *",
                        placeholder = LocalizationStore.t("sell.pricePlaceholder"),
                        value = draft.priceText,
                        onValueChange = { input ->
                            val normalized = normalizeDecimalComma(input)
                            val isDecimalInput = normalized.all { it.isDigit() || it == '.' } && normalized.count { it == '.' } <= 1
                            if (isDecimalInput) {
                                draft = draft.copy(priceText = normalized)
                            }
                        },
                        isError = isDraftSaved && draft.priceText.trim().isEmpty(),
                        trailing = {
                            AquaButton(
                                title = draft.currencyCode,
                                symbol = "filters",
                                style = AquaStyle.Blue,
                                compact = true,
                                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                                onClick = { },
                            )
                        },
                    )
                    AeroField(
                        label = LocalizationStore.t("sell.profileCountry"),
                        placeholder = countryFolder,
                        value = draft.publishCountry,
                        onValueChange = { draft = draft.copy(publishCountry = it) },
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            LocalizationStore.t("sell.category"),
                            color = ReUseThemeTokens.secondary,
                            style = ReUseFont.caption(12f),
                            modifier = Modifier.weight(1f),
                        )
                        Text(
                            LocalizationStore.t("sell.chooseCategory"),
                            color = ReUseBlue,
                            style = ReUseFont.caption(12f),
                            modifier = Modifier.clickable { isCategoryPickerOpen = true },
                        )
                    }
                    Text(
                        draft.categoryTitle.ifEmpty { LocalizationStore.t("sell.chooseCategory") },
                        color = ReUseThemeTokens.primary,
                        style = ReUseFont.body(14f),
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                    if (isDraftSaved && draft.categoryId.isBlank()) {
                        Text(
                            "Category: required",
                            color = ReUseThemeTokens.heart,
                            style = ReUseFont.caption(12f),
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(LocalizationStore.t("sell.condition"), color = ReUseThemeTokens.secondary, style = ReUseFont.caption(12f))
                    Spacer(Modifier.height(6.dp))
                    ConditionChips(draft.condition) { chip, animated ->
                        draft = draft.conditionFrom(chip, animated)
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            // While publishing, the label becomes an ellipsis and the button is disabled, so a
            // second tap cannot start a second publish.
            val publishLabel = if (isPublishing) "…" else LocalizationStore.t("sell.publish")
            AquaButton(
                title = publishLabel,
                style = AquaStyle.Green,
                enabled = draft.canPublish && !isPublishing,
                onClick = {
                    scope.launch {
                        // The button is already disabled in this state, but the draft is checked
                        // again before any network work is started.
                        if (!draft.canPublish) {
                            errorMessage = LocalizationStore.t("sell.incomplete")
                            return@launch
                        }
                        isPublishing = true
                        errorMessage = null
                        val order = store.publishDraft(draft, draft.currencyCode, effectivePublishCountry, auth)
                        // A message from the store wins over a listing. It is shown both inline
                        // and in the overlay.
                        if (order.message != null) {
                            errorMessage = order.message
                            transferMessage = order.message
                            isTransferVisible = true
                        } else if (order.listing != null) {
                            // After a successful publish, the form starts over with the catalog
                            // default currency and no photos, and the currency flag is cleared so
                            // the folder's currency can apply again.
                            draft = SellDraft(
                                currencyCode = CurrencyCatalog.defaultCode(),
                            )
                            userPickedCurrency = false
                            isUploadingPhotos = false
                            isPhotoPickerOpen = false
                            errorMessage = null
                            // The translated template takes the listing title as its single format
                            // argument.
                            transferMessage = LocalizationStore.t("sell.published").format(order.listing.title)
                            isTransferVisible = true
                        } else {
                            errorMessage = LocalizationStore.t("sell.saveFailed")
                        }
                        // Reached after each of the three outcomes above, so the button becomes
                        // usable again.
                        isPublishing = false
                    }
                },
            )
            errorMessage?.let {
                Text(it, color = ReUseThemeTokens.heart, style = ReUseFont.caption(12f))
            }
            if (!draft.canPublish) {
                val missing = buildList {
                    // Required marks are stripped from the labels, " *" first and then "*". For
                    // example, "Price *" and "Price*" both become "Price" before joining, as in
                    // "Photos, Price required".
                    if (!draft.hasPhoto) add(LocalizationStore.t("sell.photos").removeSuffix(" *").removeSuffix("*").trim())
                    if (!draft.hasTitle) add(LocalizationStore.t("sell.titlePlaceholder"))
                    if (!draft.hasPrice) add(LocalizationStore.t("sell.price").removeSuffix(" *").removeSuffix("*").trim())
                    if (!draft.hasCategory) add(LocalizationStore.t("sell.category").removeSuffix(" *").removeSuffix("*").trim())
                }
                Text(
                    missing.joinToString(", ") + " " + LocalizationStore.t("sell.requiredSuffix"),
                    color = ReUseThemeTokens.heart,
                    style = ReUseFont.caption(12f),
                )
            }
        }
        }
        // Done and close only hide the overlay. Dismiss also leaves the screen through onBack.
        if (isTransferVisible) {
            TransferStatusOverlay(
                kind = TransferFlowKind.ListingUpload,
                message = transferMessage,
                onDone = { isTransferVisible = false },
                onDismiss = {
                    isTransferVisible = false
                    onBack()
                },
                onClose = { isTransferVisible = false },
            )
        }
        if (isCategoryPickerOpen) {
            // Picking a category closes the picker in the same step. Closing without a pick leaves
            // the draft unchanged.
            CategoryPickerFlow(
                selectedId = draft.categoryId,
                onPick = { category ->
                    draft = draft.copyWithCategory(category, isUploadingPhotos, isPhotoPickerOpen)
                    isCategoryPickerOpen = false
                },
                onClose = { isCategoryPickerOpen = false },
            )
        }
    }
}
