package com.example.reuse.ui.sell

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.reuse.model.CountryFolderMap
import com.example.reuse.model.CurrencyCatalog
import com.example.reuse.model.CurrencyOption
import com.example.reuse.model.SellDraft
import com.example.reuse.util.CategoryAutoAssign
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun emptyClick() = Unit

private fun readDraft(state: MutableState<SellDraft>): SellDraft = state.value
private fun readFlag6(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag7(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readText9(state: MutableState<String>): String = state.value
private fun readCurrencies12(state: MutableState<List<CurrencyOption>>): List<CurrencyOption> = state.value
private fun readFolders15(state: MutableState<List<String>>): List<String> = state.value
private fun readFlag18(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag19(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readFlag21(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag22(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readCategoryLockedByUser(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag25(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readFlag27(state: MutableState<Boolean>): Boolean = state.value
private fun writeCategoryWasAutoFilled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readCategoryJob(state: MutableState<Job?>): Job? = state.value
private fun readFlag33(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag34(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readFlag36(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag37(state: MutableState<Boolean>, value: Boolean) {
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

@Suppress("SameParameterValue")
private fun applyCurrencyForCountryFolder(
    currencyLocked: MutableState<Boolean>,
    currencies: MutableState<List<CurrencyOption>>,
    draft: MutableState<SellDraft>,
    folderName: String
) {
    // A locked currency or a blank folder name leaves both the currency list and the draft's
    // currency untouched.
    if (readCurrencyLocked(currencyLocked) || folderName.isBlank()) return
    val iso = CountryFolderMap.isoCode(folderName)
    // The list is re-sorted for the folder's ISO code before the draft's currency is set from the
    // same folder.
    writeCurrencies13(currencies, CurrencyCatalog.sorted(iso))
    writeDraft(draft, readDraft(draft).copy(currencyCode = CountryFolderMap.currencyCode(folderName)))
}

// Suggests a category after the text has settled; skipped if the user picked one or the text changed meanwhile.
@Suppress("SameParameterValue")
private fun scheduleCategorySuggest(
    scope: kotlinx.coroutines.CoroutineScope,
    categoryJob: MutableState<Job?>,
    draft: MutableState<SellDraft>,
    categoryLocked: MutableState<Boolean>,
    categoryWasAutoFilled: MutableState<Boolean>
) {
    // Cancelling the previous job makes this a debounce, so only the latest edit can produce a
    // suggestion.
    readCategoryJob(categoryJob)?.cancel()
    // Title and description are captured now so the delayed check can tell whether either changed
    // during the wait.
    val title = readDraft(draft).title
    val body = readDraft(draft).description
    writeCategoryJob(
        categoryJob,
        scope.launch {
            // The suggestion waits for 4 seconds without further edits; every new call restarts
            // this wait.
            delay(4_000)
            // The lock is read after the delay, so a category the user picks during the wait
            // always wins.
            if (readCategoryLockedByUser(categoryLocked)) return@launch
            if (readDraft(draft).title != title || readDraft(draft).description != body) return@launch
            // When no category matches, the draft and the auto-filled flag stay unchanged.
            val suggested = CategoryAutoAssign.bestCategoryId("${readDraft(draft).title} ${readDraft(draft).description}") ?: return@launch
            writeDraft(draft, readDraft(draft).copy(categoryId = suggested))
            writeCategoryWasAutoFilled(categoryWasAutoFilled, true)
        }
    )
}

private fun onPickedUris(
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    uploadedUrls: MutableState<Any?>,
    uris: List<Uri>
) {
    // The upload runs in a launched coroutine, so this returns before the upload finishes.
    scope.launch {
        uploadPickedUris(uris, context, uploadedUrls)
    }
}
