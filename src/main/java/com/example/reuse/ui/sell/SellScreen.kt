/*
 * Builds the sell screen, where a logged-in user adds photos, fills in a listing draft and
 * publishes it; a logged-out user sees only a prompt. SellScreen keeps all of its state in
 * remembered MutableState holders. It passes the holders themselves, not their values, to
 * SellPhotoSection, SellForm and the dropdown composables, so each child writes straight into the
 * shared draft. The currency follows the account's country folder or the chosen publish country,
 * but once the user picks a currency from the menu, these country-driven updates skip it. Edits to
 * the title or description restart a delayed category suggestion, which a hand-picked category
 * blocks until the user unlocks it.
 */
package com.example.reuse.ui.sell

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.reuse.data.AuthSession
import com.example.reuse.data.MarketplaceStore
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.CategoryCatalog
import com.example.reuse.model.CountryFolderMap
import com.example.reuse.model.CurrencyCatalog
import com.example.reuse.model.CurrencyOption
import com.example.reuse.model.ListingCondition
import com.example.reuse.model.SellDraft
import com.example.reuse.network.AuthService
import com.example.reuse.theme.ReUseFont
import com.example.reuse.theme.ReUseThemeTokens
import com.example.reuse.ui.category.CategoryPickerFlow
import com.example.reuse.ui.components.AeroBackground
import com.example.reuse.ui.components.AeroGlassPanel
import com.example.reuse.ui.components.AquaButton
import com.example.reuse.ui.components.AquaStyle
import com.example.reuse.ui.components.ListingPhotoCarousel
import com.example.reuse.ui.components.ScreenTitle
import com.example.reuse.ui.components.TransferFlowKind
import com.example.reuse.ui.components.TransferStatusOverlay
import com.example.reuse.ui.LocalAuthSession
import com.example.reuse.ui.LocalMarketplaceStore
import com.example.reuse.util.CategoryAutoAssign
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SellScreen(onBack: () -> Unit = {}) {
    // The store and session come from composition locals. The session's countryFolder and
    // isLoggedIn drive the currency defaults and decide whether the form is shown at all.
    val store = LocalMarketplaceStore.current
    val auth = LocalAuthSession.current
    val context = LocalContext.current
    // This one scope is tied to the composition and runs publishing, photo loading and the delayed
    // category suggestion, so all of those coroutines are cancelled when SellScreen leaves
    // composition.
    val scope = rememberCoroutineScope()
    LocalizationStore.language
    LocalizationStore.revision
    // Computed once, on first composition. A blank folder uses the catalog default, and later
    // folder changes are handled by the effect keyed on auth.countryFolder.
    val draftState = remember {
        val code = if (auth.countryFolder.isNotBlank()) {
            CountryFolderMap.currencyCode(auth.countryFolder)
        } else {
            CurrencyCatalog.defaultCode()
        }
        // Only the currency code is set here; every other draft field keeps the default from
        // SellDraft.
        mutableStateOf(SellDraft(currencyCode = code))
    }
    val draft by draftState
    // This holder is shared with SellForm, whose category row sets it to true; the picker overlay
    // at the end of this function sets it back to false.
    val categoryPickerState = remember { mutableStateOf(false) }
    var isCategoryPickerOpen by categoryPickerState
    // The list starts sorted for the current locale. applyCurrencyForCountryFolder replaces it
    // with a list sorted for the folder's ISO code once a non-blank folder is known.
    val currencies = remember { mutableStateOf(CurrencyCatalog.sortedForCurrentLocale()) }
    // The list stays empty until the countries request in the first LaunchedEffect returns.
    val countries = remember { mutableStateOf(emptyList<String>()) }
    val publishing = remember { mutableStateOf(false) }
    val isPublishing by publishing
    val showUploadOverlay = remember { mutableStateOf(false) }
    var isTransferVisible by showUploadOverlay
    // Holds the identifier handed to the transfer overlay after publishing; it is null until then,
    // and the overlay receives it as an empty string.
    val publishedAsin = remember { mutableStateOf<String?>(null) }
    val publishError = remember { mutableStateOf<String?>(null) }
    var errorMessage by publishError
    // Set to true when the user picks a row in CurrencyDropdown. While it is true,
    // applyCurrencyForCountryFolder returns without touching the draft or the currency list.
    val userPickedCurrency = remember { mutableStateOf(false) }
    // Set to true by a pick in the category picker. It stops SellForm from scheduling suggestions
    // and also stops a pending suggestion job after its wait.
    val categoryLockedByUser = remember { mutableStateOf(false) }
    // Marks that the current category came from CategoryAutoAssign, so SellForm can label it as
    // automatic.
    val categoryWasAutoFilled = remember { mutableStateOf(false) }
    // Holds the pending suggestion coroutine, so the next edit can cancel it before starting
    // another.
    val categoryJob = remember { mutableStateOf<Job?>(null) }
    val titleManuallyEdited = remember { mutableStateOf(false) }
    val currencyExpanded = remember { mutableStateOf(false) }
    val countryExpanded = remember { mutableStateOf(false) }
    // Written by the publish-country menu in SellForm: true after a country pick, false after the
    // standard entry.
    val publishCountryChosen = remember { mutableStateOf(false) }
    val conditionExpanded = remember { mutableStateOf(false) }

    // This is a display fallback only. A session with an empty folder shows "Other" as its default
    // country, while the currency helpers still receive the raw, empty folder and do nothing.
    val countryFolder = auth.countryFolder.ifEmpty { "Other" }
    // Computed on every composition and captured by the publish click. For example, a
    // publishCountry of only spaces with an empty folder gives "Other", and a non-blank pick is
    // used trimmed.
    val effectivePublishCountry = draft.publishCountry.trim().ifEmpty { countryFolder }

    // Keyed on Unit, so this runs once per entry into composition. runCatching turns a failed
    // request into a null result, which becomes an empty list rather than an error.
    LaunchedEffect(Unit) {
        countries.value = runCatching { AuthService().countries() }.getOrNull().orEmpty().sorted()
        // When the server returns no countries but the session has a folder, the menu still lists
        // that single folder.
        if (countries.value.isEmpty() && auth.countryFolder.isNotEmpty()) {
            countries.value = listOf(auth.countryFolder)
        }
        // This runs after the request returns. A currency the user picked while waiting is kept,
        // because the helper checks the lock flag first.
        applyCurrencyForCountryFolder(userPickedCurrency, currencies, draftState, auth.countryFolder)
    }
    // An effect keyed on the folder also runs on first composition, and again whenever the
    // session's folder changes. Each run re-derives the currency unless the user has chosen one.
    LaunchedEffect(auth.countryFolder) {
        if (!userPickedCurrency.value) {
            applyCurrencyForCountryFolder(userPickedCurrency, currencies, draftState, auth.countryFolder)
        }
    }


    // GetMultipleContents takes a MIME type string when launched and delivers a list of content
    // URIs.
    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents(),
    ) { uris ->
        // Photos are read and compressed off the click path. A cancelled picker delivers an empty
        // list.
        onPickedUris(scope, context, draftState, uris)
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AeroBackground()
        // The logged-out branch shows only a title and two hint lines. The remembered form state
        // above still exists, so a draft begun earlier in this composition is not rebuilt here.
        if (!auth.isLoggedIn) {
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
            // The first panel holds the photos and the second the form; both read and write the
            // same draftState.
            AeroGlassPanel {
                Column {
                    SellPhotoSection(photoPicker, draftState)
                }
            }
            Spacer(Modifier.height(14.dp))
            AeroGlassPanel {
                Column {
                    // SellForm receives the holders themselves, so its writes recompose this
                    // screen too, for example the publish button's enabled state and the list of
                    // missing parts.
                    SellForm(
                        scope = scope,
                        draftState = draftState,
                        titleManuallyEditedState = titleManuallyEdited,
                        categoryManuallyChangedState = categoryLockedByUser,
                        categoryAutoSuggestedState = categoryWasAutoFilled,
                        categoryJobState = categoryJob,
                        currencyExpandedState = currencyExpanded,
                        currencyManuallyChosenState = userPickedCurrency,
                        currencyOptionsState = currencies,
                        countryExpandedState = countryExpanded,
                        countriesState = countries,
                        defaultCountryLabel = countryFolder,
                        session = auth,
                        publishCountryChosenState = publishCountryChosen,
                        showCategoryPickerState = categoryPickerState,
                        conditionExpandedState = conditionExpanded,
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            // While isPublishing is true, the button shows an ellipsis instead of the localized
            // label.
            val publishLabel = if (isPublishing) "…" else LocalizationStore.t("sell.publish")
            // The button is enabled only when the draft reports canPublish and no publish is in
            // progress.
            AquaButton(
                title = publishLabel,
                style = AquaStyle.Green,
                enabled = draft.canPublish && !isPublishing,
                onClick = {
                    scope.launch {
                        // The delegated draft is read again when the coroutine runs. A draft that
                        // became incomplete between the tap and the launch sets the incomplete
                        // message instead of publishing.
                        if (!draft.canPublish) {
                            errorMessage = LocalizationStore.t("sell.incomplete")
                            return@launch
                        }
                        // Clears any message left from an earlier attempt before this one starts.
                        errorMessage = null
                        // Translates, publishes to the store, saves on the server, refreshes the
                        // feed, resets the form and shows the overlay; a failed save is shown
                        // inline and keeps the draft.
                        publishListing(
                            store, effectivePublishCountry, auth, publishing, draftState, publishedAsin,
                            publishError, userPickedCurrency, categoryLockedByUser, categoryWasAutoFilled,
                            showUploadOverlay,
                        )
                    }
                },
            )
            // Shows either the incomplete-draft message or an error that publishListing wrote
            // through publishError.
            errorMessage?.let {
                Text(it, color = ReUseThemeTokens.heart, style = ReUseFont.caption(12f))
            }
            // Names each missing required part by its localized label, joins them with commas and
            // appends the required suffix. For example, a draft with no photo and no price shows
            // the photos label, a comma, the price label and then the suffix.
            if (!draft.canPublish) {
                val missing = buildList {
                    // The strips remove " *" first and then a bare "*", so both "Photos *" and
                    // "Photos*" end up as "Photos". A missing title uses its placeholder text
                    // instead of a field label.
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
        // "Create another" only hides the overlay. "View my listings" also leaves the screen
        // through onBack.
        if (isTransferVisible) {
            // The overlay is drawn after the scrolling column inside the same Box, so it covers
            // the form.
            TransferStatusOverlay(
                kind = TransferFlowKind.ListingUpload,
                asin = publishedAsin.value.orEmpty(),
                onCreateAnother = { isTransferVisible = false },
                onDismiss = {
                    isTransferVisible = false
                    onBack()
                },
                onFinished = { isTransferVisible = false },
            )
        }
        // Also drawn last so it covers the form. It is driven by the flag that the category row in
        // SellForm sets.
        if (isCategoryPickerOpen) {
            // Picking a category closes the picker in the same step and locks it against
            // suggestions. Closing without a pick leaves the draft unchanged.
            CategoryPickerFlow(
                selectedCategoryId = draft.categoryId,
                onSelect = { categoryId ->
                    draftState.value = draft.copy(categoryId = categoryId)
                    categoryLockedByUser.value = true
                    isCategoryPickerOpen = false
                },
                onDismiss = { isCategoryPickerOpen = false },
            )
        }
    }
}

/**
 * Does nothing and returns Unit.
 */
private fun emptyClick() = Unit

/**
 * These one-line helpers read or write a holder's value. Several functions below go through them
 * instead of touching .value directly.
 */
private fun readDraft(state: MutableState<SellDraft>): SellDraft = state.value
private fun isConditionMenuOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readText9(state: MutableState<String>): String = state.value
private fun readCurrencies12(state: MutableState<List<CurrencyOption>>): List<CurrencyOption> = state.value
private fun readFolders15(state: MutableState<List<String>>): List<String> = state.value
private fun readFlag18(state: MutableState<Boolean>): Boolean = state.value
private fun setConditionMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readFlag21(state: MutableState<Boolean>): Boolean = state.value
private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readCategoryLockedByUser(state: MutableState<Boolean>): Boolean = state.value
private fun setCountryMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readFlag27(state: MutableState<Boolean>): Boolean = state.value
private fun writeCategoryWasAutoFilled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readCategoryJob(state: MutableState<Job?>): Job? = state.value
private fun readFlag33(state: MutableState<Boolean>): Boolean = state.value
private fun setTitleFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readFlag36(state: MutableState<Boolean>): Boolean = state.value
private fun setDescriptionFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readFlag39(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag40(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readText42(state: MutableState<String>): String = state.value
private fun readCurrencyLocked(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag46(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Derives the currency from a country folder: the option list is re-sorted for the folder's ISO
 * code and the draft gets that folder's currency code. Nothing changes when the currency is locked
 * or the folder is blank; for example, clearing the publish country while the session folder is
 * empty leaves the currency as it was.
 */
@Suppress("SameParameterValue")
private fun applyCurrencyForCountryFolder(
    currencyLocked: MutableState<Boolean>,
    currencies: MutableState<List<CurrencyOption>>,
    draft: MutableState<SellDraft>,
    folderName: String
) {
    if (readCurrencyLocked(currencyLocked) || folderName.isBlank()) return
    val iso = CountryFolderMap.isoCode(folderName)
    // This is the list that CurrencyDropdown shows, and only its first 40 entries are offered, so
    // the folder decides which currencies appear near the top.
    setCurrencyOptions(currencies, CurrencyCatalog.sorted(iso))
    // Only currencyCode is replaced; every other field of the current draft is copied.
    setDraft(draft, readDraft(draft).copy(currencyCode = CountryFolderMap.currencyCode(folderName)))
}

// Suggests a category after the text has settled; skipped if the user picked one or the text changed meanwhile.
@Suppress("SameParameterValue")
private fun scheduleCategorySuggest(
    scope: CoroutineScope,
    categoryJob: MutableState<Job?>,
    draft: MutableState<SellDraft>,
    categoryLocked: MutableState<Boolean>,
    categoryWasAutoFilled: MutableState<Boolean>
) {
    // At most one suggestion is pending at a time. Cancelling the previous job before launching a
    // new one makes each edit restart the wait.
    readCategoryJob(categoryJob)?.cancel()
    // A snapshot of the text at scheduling time; the job compares the draft against it after the
    // wait.
    val title = readDraft(draft).title
    val body = readDraft(draft).description
    setSuggestJob(
        categoryJob,
        scope.launch {
            // The wait is four seconds. Cancelling the job during the delay ends it without a
            // suggestion.
            delay(4_000)
            // The lock is read after the wait, so a category picked by hand during the delay wins.
            if (readCategoryLockedByUser(categoryLocked)) return@launch
            // If the title or description no longer matches the snapshot, the job stops. This
            // covers text changed by a path that did not reschedule: a job scheduled for "Lamp"
            // does nothing if the title has since become "Lamp red".
            if (readDraft(draft).title != title || readDraft(draft).description != body) return@launch
            // Title and description are joined with one space. A null result ends the job and
            // leaves the current category untouched.
            val suggested = CategoryAutoAssign.bestCategoryId("${readDraft(draft).title} ${readDraft(draft).description}") ?: return@launch
            // Only categoryId is replaced, on the draft as it stands after the wait.
            setDraft(draft, readDraft(draft).copy(categoryId = suggested))
            // Set only after a suggestion is actually applied, so the automatic label matches what
            // is shown.
            writeCategoryWasAutoFilled(categoryWasAutoFilled, true)
        }
    )
}

// Typed prices use a dot as the decimal separator.
private fun normalizeDecimalComma(input: String): String = input.replace(',', '.')

/**
 * Called from the picker's result callback. The draft changes later, when loadPickedImages writes
 * to draftState.
 */
private fun onPickedUris(
    scope: CoroutineScope,
    context: android.content.Context,
    draftState: MutableState<SellDraft>,
    uris: List<Uri>
) {
    // The loading runs in a launched coroutine, so this returns before the photos are ready.
    scope.launch {
        loadPickedImages(uris, context, draftState)
    }
}

// Photo section: the photo carousel or the empty-photo prompt,
// the change/add label that opens the image picker, and the photo hint.
@Composable
private fun SellPhotoSection(
    launcher: ManagedActivityResultLauncher<String, *>,
    state: MutableState<SellDraft>
) {
    // The section stacks the frame, the picker label and the hint, 8 dp apart.
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The frame is 140 dp high. With no photo, its border is 2 dp in the heart colour to flag
        // the missing required part; with photos, it is 1 dp of translucent white.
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
            // photoDatas goes to the carousel only when hasPhoto holds; otherwise a camera icon
            // with the photo prompt is drawn.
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
                    // Every "%d" in the hint is replaced with SellDraft.maxPhotos, not a count
                    // from the draft.
                    Text(
                        LocalizationStore.t("sell.photosHint").replace("%d", SellDraft.maxPhotos.toString()),
                        color = Color.White.copy(alpha = 0.9f),
                        style = ReUseFont.caption(11f)
                    )
                }
            }
        }
        // With photos, "%d" in the change label becomes the current photo count, so three photos
        // put "3" there. Without photos, the plain photos label is shown.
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
        // A static hint under the picker label, shown whether or not photos are present.
        Text(
            LocalizationStore.t("sell.photosOnly"),
            color = ReUseThemeTokens.secondary,
            style = ReUseFont.caption(11f)
        )
    }
}

// Fields of the sell form: title, price, negotiable switch, publishing country,
// category, condition, shipping and description.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SellForm(
    scope: CoroutineScope,
    draftState: MutableState<SellDraft>,
    titleManuallyEditedState: MutableState<Boolean>,
    categoryManuallyChangedState: MutableState<Boolean>,
    categoryAutoSuggestedState: MutableState<Boolean>,
    categoryJobState: MutableState<Job?>,
    currencyExpandedState: MutableState<Boolean>,
    currencyManuallyChosenState: MutableState<Boolean>,
    currencyOptionsState: MutableState<List<CurrencyOption>>,
    countryExpandedState: MutableState<Boolean>,
    countriesState: MutableState<List<String>>,
    defaultCountryLabel: String,
    session: AuthSession,
    publishCountryChosenState: MutableState<Boolean>,
    showCategoryPickerState: MutableState<Boolean>,
    conditionExpandedState: MutableState<Boolean>,
) {
    // These delegated vars write back into the holders owned by SellScreen, so draft =
    // draft.copy(...) updates the shared draft that the publish button checks.
    var draft by draftState
    var titleManuallyEdited by titleManuallyEditedState
    var categoryManuallyChanged by categoryManuallyChangedState
    var categoryAutoSuggested by categoryAutoSuggestedState
    val currencyExpanded by currencyExpandedState
    val countryExpanded by countryExpandedState
    var publishCountryChosen by publishCountryChosenState
    var showCategoryPicker by showCategoryPickerState
    val conditionExpanded by conditionExpandedState

    // Suggests a category from the current text unless the user picked one by hand.
    fun suggestCategory() {
        // The lock is checked here before scheduling, and the job checks it again after its wait.
        if (categoryManuallyChanged) return
        scheduleCategorySuggest(scope, categoryJobState, draftState, categoryManuallyChangedState, categoryAutoSuggestedState)
    }

    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = LocalizationStore.t("sell.titleField"),
            style = ReUseFont.caption(12f),
            color = ReUseThemeTokens.secondary,
        )
        // Each keystroke stores the text, marks the title as edited and restarts the suggestion
        // timer. isError marks the field while the draft has no title.
        OutlinedTextField(
            value = draft.title,
            onValueChange = {
                titleManuallyEdited = true
                draft = draft.copy(title = it)
                suggestCategory()
            },
            modifier = Modifier.fillMaxWidth(),
            placeholder = {
                Text(LocalizationStore.t("sell.titlePlaceholder"), style = ReUseFont.caption(12f))
            },
            isError = !draft.hasTitle,
        )

        Text(
            text = LocalizationStore.t("sell.price"),
            style = ReUseFont.caption(12f),
            color = ReUseThemeTokens.secondary,
        )
        // The currency menu and the price field share one row; the price field takes the width
        // left over after the 88 dp currency box.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The box only tracks whether the menu is open; choosing a row happens in
            // CurrencyDropdown.
            ExposedDropdownMenuBox(
                expanded = currencyExpanded,
                onExpandedChange = { onCurrencyExpandedChange(currencyExpandedState, it) },
                modifier = Modifier.width(88.dp),
            ) {
                CurrencyDropdown(draftState, currencyExpandedState, currencyOptionsState, currencyManuallyChosenState)
            }
            // Only a decimal number is kept: a comma becomes a dot, and an input with any other
            // character or a second dot is refused.
            OutlinedTextField(
                value = draft.priceText,
                onValueChange = { input ->
                    val normalized = normalizeDecimalComma(input)
                    val isDecimalInput = normalized.all { it.isDigit() || it == '.' } && normalized.count { it == '.' } <= 1
                    if (isDecimalInput) {
                        // The price is stored with a dot, so typing "12,5" makes the field show
                        // "12.5".
                        draft = draft.copy(priceText = normalized)
                    }
                },
                modifier = Modifier.weight(1f),
                singleLine = true,
                placeholder = { Text("0,00", style = ReUseFont.body(14f)) },
            )
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = LocalizationStore.t("sell.negotiable"),
                modifier = Modifier.weight(1f),
                style = ReUseFont.body(14f),
            )
            // Toggles only isNegotiable, with no effect on other fields.
            Switch(
                checked = draft.isNegotiable,
                onCheckedChange = { draft = draft.copy(isNegotiable = it) },
                colors = SwitchDefaults.colors(checkedTrackColor = ReUseThemeTokens.green),
            )
        }

        Text(
            text = LocalizationStore.t("sell.publishCountry"),
            style = ReUseFont.caption(12f),
            color = ReUseThemeTokens.secondary,
        )
        // The open state lives in countryExpandedState, which onCountryExpandedChange writes when
        // the anchor is tapped.
        ExposedDropdownMenuBox(
            expanded = countryExpanded,
            onExpandedChange = { onCountryExpandedChange(countryExpandedState, it) },
        ) {
            // The standard entry clears the publish country; a picked country also sets its
            // currency unless the user chose one.
            PublishCountryDropdown(
                draftState = draftState,
                defaultCountry = defaultCountryLabel,
                countryExpanded = countryExpandedState,
                countries = countriesState,
                standardItemText = { StandardLabel(defaultCountryLabel) },
                onStandardPicked = {
                    clearPublishCountry(session, draftState, countryExpandedState, currencyManuallyChosenState, currencyOptionsState)
                    publishCountryChosen = false
                },
                countryItemText = { country -> Text(country) },
                onCountryPicked = { country ->
                    selectPublishCountry(country, draftState, countryExpandedState, currencyManuallyChosenState, currencyOptionsState)
                    publishCountryChosen = true
                },
            )
        }

        // The border is transparent when a category is set and tinted with heart when one is
        // missing. Tapping anywhere on the row opens the picker through the shared flag.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White.copy(alpha = 0.55f), RoundedCornerShape(8.dp))
                .border(
                    width = 1.dp,
                    color = if (draft.hasCategory) {
                        Color.Transparent
                    } else {
                        ReUseThemeTokens.heart.copy(alpha = 0.5f)
                    },
                    shape = RoundedCornerShape(8.dp),
                )
                .clickable { showCategoryPicker = true }
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    LocalizationStore.t("sell.category"),
                    style = ReUseFont.caption(12f),
                    color = ReUseThemeTokens.secondary,
                )
                Text(
                    text = CategoryCatalog.displayPath(draft.categoryId),
                    style = ReUseFont.body(14f),
                    color = if (draft.hasCategory) ReUseThemeTokens.text else ReUseThemeTokens.heart,
                )
                // The automatic label appears only while the category came from a suggestion and
                // no hand pick has locked it. Otherwise, a hint is shown only when the category is
                // missing.
                if (categoryAutoSuggested && !categoryManuallyChanged) {
                    Text(
                        text = LocalizationStore.t("sell.categoryAuto"),
                        style = ReUseFont.caption(11f),
                        color = ReUseThemeTokens.greenDark,
                    )
                } else if (!draft.hasCategory) {
                    Text(
                        text = LocalizationStore.t("sell.categoryHint"),
                        style = ReUseFont.caption(11f),
                        color = ReUseThemeTokens.secondary,
                    )
                }
            }
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = ReUseThemeTokens.secondary,
            )
        }

        // The unlock text appears only after a hand pick. Tapping it clears the lock and the
        // automatic flag, then schedules a new suggestion, which may replace the hand-picked
        // category after the wait if the text yields one.
        if (categoryManuallyChanged) {
            Text(
                text = LocalizationStore.t("sell.categoryUnlock"),
                style = ReUseFont.caption(12f),
                color = ReUseThemeTokens.greenDark,
                modifier = Modifier.clickable {
                    categoryManuallyChanged = false
                    categoryAutoSuggested = false
                    // The lock was set to false just above, so suggestCategory does not return
                    // early here.
                    suggestCategory()
                },
            )
        }

        Text(
            text = LocalizationStore.t("sell.condition"),
            style = ReUseFont.caption(12f),
            color = ReUseThemeTokens.secondary,
        )
        // The condition menu's open state is kept in conditionExpandedState and written through
        // onConditionMenuChanged.
        ExposedDropdownMenuBox(
            expanded = conditionExpanded,
            onExpandedChange = { onConditionMenuChanged(conditionExpandedState, it) },
        ) {
            ConditionDropdown(draftState, conditionExpandedState)
        }

        // Toggles only shippingAvailable on the draft.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(LocalizationStore.t("sell.shipping"), modifier = Modifier.weight(1f))
            Switch(
                checked = draft.shippingAvailable,
                onCheckedChange = { draft = draft.copy(shippingAvailable = it) },
                colors = SwitchDefaults.colors(checkedTrackColor = ReUseThemeTokens.green),
            )
        }

        // Description edits restart the suggestion timer just as title edits do, but they do not
        // set titleManuallyEdited. The field has no error state, because the description is not
        // among the required parts listed in SellScreen.
        OutlinedTextField(
            value = draft.description,
            onValueChange = {
                draft = draft.copy(description = it)
                suggestCategory()
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp),
            placeholder = { Text(LocalizationStore.t("sell.description"), style = ReUseFont.caption(12f)) },
        )
    }
}

/**
 * Called by ExposedDropdownMenuBox when the anchor is tapped or the menu asks to change state.
 */
internal fun onCurrencyExpandedChange(currencyExpanded: MutableState<Boolean>, expanded: Boolean) {
    currencyExpanded.value = expanded
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.CurrencyDropdown(
    draftState: MutableState<SellDraft>,
    currencyExpanded: MutableState<Boolean>,
    currencyRows: MutableState<List<CurrencyOption>>,
    currencyPicked: MutableState<Boolean>,
) {
    // A read-only anchor showing the current currency code. Typing is ignored because
    // onValueChange does nothing.
    OutlinedTextField(
        value = draftState.value.currencyCode,
        onValueChange = {},
        modifier = Modifier
            .menuAnchor()
            .fillMaxWidth(),
        readOnly = true,
        trailingIcon = {
            ExposedDropdownMenuDefaults.TrailingIcon(expanded = currencyExpanded.value)
        },
        singleLine = true,
    )
    // Picking a row sets the draft's currency, locks it against country-driven updates and closes
    // the menu. Dismissing the menu without a pick only closes it.
    ExposedDropdownMenu(
        expanded = currencyExpanded.value,
        onDismissRequest = { currencyExpanded.value = false },
    ) {
        // Only the first 40 currencies are offered.
        currencyRows.value.take(40).forEach { row ->
            DropdownMenuItem(
                text = { Text(row.code) },
                onClick = {
                    draftState.value = draftState.value.copy(currencyCode = row.code)
                    currencyPicked.value = true
                    currencyExpanded.value = false
                },
            )
        }
    }
}

/**
 * Stores the open state that the box reports for the publish-country menu.
 */
internal fun onCountryExpandedChange(countryExpanded: MutableState<Boolean>, expanded: Boolean) {
    countryExpanded.value = expanded
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.PublishCountryDropdown(
    draftState: MutableState<SellDraft>,
    defaultCountry: String,
    countryExpanded: MutableState<Boolean>,
    countries: MutableState<List<String>>,
    standardItemText: @Composable () -> Unit,
    onStandardPicked: () -> Unit,
    countryItemText: @Composable (String) -> Unit,
    onCountryPicked: (String) -> Unit,
) {
    // An empty publish country means the standard region of the default country.
    TextField(
        value = draftState.value.publishCountry.ifEmpty {
            // A set publish country is shown as stored; only an empty one falls back to this
            // template.
            LocalizationStore.t("sell.standard").replace("%s", defaultCountry)
        },
        onValueChange = {},
        modifier = Modifier
            .menuAnchor()
            .fillMaxWidth(),
        readOnly = true,
        trailingIcon = {
            ExposedDropdownMenuDefaults.TrailingIcon(expanded = countryExpanded.value)
        },
    )
    // Dismissing the menu without a pick only closes it and leaves the draft alone.
    ExposedDropdownMenu(
        expanded = countryExpanded.value,
        onDismissRequest = { countryExpanded.value = false },
    ) {
        // The standard entry is always first and still shows when the country list is empty.
        DropdownMenuItem(
            text = standardItemText,
            onClick = onStandardPicked,
        )
        // Each country in list order gets its own item, which passes the raw name to
        // onCountryPicked.
        countries.value.forEach { c ->
            DropdownMenuItem(
                text = { countryItemText(c) },
                onClick = { onCountryPicked(c) },
            )
        }
    }
}

@Composable
internal fun StandardLabel(text: String) {
    // Every "%s" in the localized template is replaced with text; a template without "%s" is shown
    // unchanged.
    Text(LocalizationStore.t("sell.standard").replace("%s", text))
}

/**
 * Like selectPublishCountry, a locked currency is kept; otherwise the currency follows the
 * session's country folder, because the draft's publish country is now empty.
 */
internal fun clearPublishCountry(session: AuthSession, draft: MutableState<SellDraft>, countryMenuOpen: MutableState<Boolean>, currencyLocked: MutableState<Boolean>, currencies: MutableState<List<CurrencyOption>>) {
    // Emptying publishCountry makes SellScreen's effective publish country fall back to the
    // session folder.
    setDraft(draft, readDraft(draft).copy(publishCountry = ""))
    // The menu is closed before the currency is recomputed; the two steps touch separate holders.
    setCountryMenuOpen(countryMenuOpen, false)
    // Uses the session's raw folder: a blank folder makes the helper return, and the currency
    // stays as it was.
    applyCurrencyForCountryFolder(currencyLocked, currencies, draft, session.countryFolder)
}

/**
 * Wraps Text with no styling of its own.
 */
@Composable
internal fun ConditionText(text: String) {
    Text(text)
}

/**
 * Stores the picked folder name as the publish country, closes the menu and, unless the currency
 * is locked, re-derives the currency from that folder.
 */
internal fun selectPublishCountry(folder: String, draft: MutableState<SellDraft>, countryMenuOpen: MutableState<Boolean>, currencyLocked: MutableState<Boolean>, currencies: MutableState<List<CurrencyOption>>) {
    setDraft(draft, readDraft(draft).copy(publishCountry = folder))
    setCountryMenuOpen(countryMenuOpen, false)
    // applyCurrencyForCountryFolder checks the same flag, so this guard only skips a call that
    // would return at once.
    if (!readCurrencyLocked(currencyLocked)) {
        applyCurrencyForCountryFolder(currencyLocked, currencies, draft, folder)
    }
}

/**
 * Sets the given flag to true.
 */
internal fun openSheet(sheetOpen: MutableState<Boolean>) {
    setSheetOpen(sheetOpen, true)
}

/**
 * Clears both flags, then schedules a suggestion, passing the first flag as the lock the job
 * checks after its wait. Since that flag was just set to false, the job is stopped by it only if
 * it becomes true during the delay.
 */
internal fun closeSheetAndSuggest(titleFocused: MutableState<Boolean>, descriptionFocused: MutableState<Boolean>, scope: CoroutineScope, suggestJob: MutableState<Job?>, draft: MutableState<SellDraft>) {
    setTitleFocused(titleFocused, false)
    setDescriptionFocused(descriptionFocused, false)
    scheduleCategorySuggest(scope, suggestJob, draft, titleFocused, descriptionFocused)
}

/**
 * Stores the open state that the box reports for the condition menu.
 */
internal fun onConditionMenuChanged(conditionOpen: MutableState<Boolean>, expanded: Boolean) {
    setConditionMenuOpen(conditionOpen, expanded)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.ConditionDropdown(draft: MutableState<SellDraft>, conditionOpen: MutableState<Boolean>) {
    // The anchor shows the draft condition's display label and ignores typing.
    TextField(
        value = readDraft(draft).condition.displayLabel(),
        onValueChange = {},
        modifier = Modifier.menuAnchor().fillMaxWidth(),
        readOnly = true,
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isConditionMenuOpen(conditionOpen)) },
    )
    ExposedDropdownMenu(
        expanded = isConditionMenuOpen(conditionOpen),
        onDismissRequest = { setConditionMenuOpen(conditionOpen, false) },
    ) {
        // Offers one item per ListingCondition entry, in declaration order. A pick replaces only
        // the condition and closes the menu.
        ListingCondition.entries.forEach { candidate ->
            DropdownMenuItem(
                text = { Text(candidate.displayLabel()) },
                onClick = {
                    setDraft(draft, readDraft(draft).copy(condition = candidate))
                    setConditionMenuOpen(conditionOpen, false)
                },
            )
        }
    }
}

/**
 * Stores the new title and reschedules a suggestion. The titleFocused holder is the flag the job
 * reads as its lock after the wait.
 */
internal fun onTitleChanged(draft: MutableState<SellDraft>, scope: CoroutineScope, suggestJob: MutableState<Job?>, titleFocused: MutableState<Boolean>, descriptionFocused: MutableState<Boolean>, text: String) {
    setDraft(draft, readDraft(draft).copy(title = text))
    scheduleCategorySuggest(scope, suggestJob, draft, titleFocused, descriptionFocused)
}

/**
 * Sets the given flag to false.
 */
internal fun dismissMenu(menuOpen: MutableState<Boolean>) {
    setMenuOpen(menuOpen, false)
}

/**
 * The menu flag is cleared before the callback runs, so the callback sees the menu already closed.
 */
internal fun dismissMenuAndInvoke(menuOpen: MutableState<Boolean>, closeSheet: () -> Unit) {
    setMenuOpen(menuOpen, false)
    closeSheet()
}

/**
 * Same effect as dismissMenu: the flag becomes false.
 */
internal fun dismissDialog(menuOpen: MutableState<Boolean>) {
    setMenuOpen(menuOpen, false)
}

/**
 * Stores the description, then sets the title flag to true and the other two flags to false.
 * Unlike onTitleChanged, it schedules no suggestion.
 */
internal fun onDescriptionChanged(draft: MutableState<SellDraft>, titleFocused: MutableState<Boolean>, descriptionFocused: MutableState<Boolean>, sheetOpen: MutableState<Boolean>, text: String) {
    setDraft(draft, readDraft(draft).copy(description = text))
    setTitleFocused(titleFocused, true)
    setDescriptionFocused(descriptionFocused, false)
    setSheetOpen(sheetOpen, false)
}

/**
 * Sets the sheet flag to false.
 */
internal fun hideSheet(sheetOpen: MutableState<Boolean>) {
    setSheetOpen(sheetOpen, false)
}

/**
 * Replaces the whole draft. Callers build the new value with copy, so the fields they do not name
 * keep their current values.
 */
private fun setDraft(mutableState: MutableState<SellDraft>, value: SellDraft) { mutableState.value = value }

/**
 * These setters follow the same one-line pattern as setDraft, for lists and text.
 */
private fun setCategorySuggestions(mutableState: MutableState<List<String>>, value: List<String>) { mutableState.value = value }

private fun setCurrencyOptions(mutableState: MutableState<List<CurrencyOption>>, value: List<CurrencyOption>) { mutableState.value = value }

private fun setSearchText(mutableState: MutableState<String>, value: String) { mutableState.value = value }

private fun setSearchQuery(mutableState: MutableState<String>, value: String) { mutableState.value = value }

/**
 * Stores the launched job so the next call to scheduleCategorySuggest can cancel it.
 */
private fun setSuggestJob(mutableState: MutableState<Job?>, value: Job?) { mutableState.value = value }
