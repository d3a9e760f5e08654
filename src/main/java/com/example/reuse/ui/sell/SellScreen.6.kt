package com.example.reuse.ui.sell

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.example.reuse.data.AuthSession
import com.example.reuse.data.MarketplaceStore
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.CurrencyOption
import com.example.reuse.model.ListingCondition
import com.example.reuse.model.SellDraft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
internal fun StandardLabel(text: String) {
    // Every "%s" in the localized template is replaced with text; a template without "%s" shows no
    // text.
    Text(LocalizationStore.t("sell.standard").replace("%s", text))
}

/**
 * Unlike selectCategoryAndCountry, this reapplies currency even when it is locked, using the
 * session's country folder because the draft's folder is now empty.
 */
internal fun clearDraftAndCountry(session: AuthSession, draft: MutableState<SellDraft>, pickerOpen: MutableState<Boolean>, currencyLocked: MutableState<Boolean>, currencies: MutableState<List<CurrencyOption>>) {
    setDraft(draft, draftOf(draft).copy(countryFolder = ""))
    setCurrencyPickerOpen(pickerOpen, false)
    applyCurrencyForCountryFolder(currencyLocked, currencies, draft, session.countryFolder)
}

@Composable
internal fun ConditionText(text: String) {
    Text(text)
}

internal fun selectCategoryAndCountry(folder: String, draft: MutableState<SellDraft>, pickerOpen: MutableState<Boolean>, currencyLocked: MutableState<Boolean>, currencies: MutableState<List<CurrencyOption>>) {
    setDraft(draft, draftOf(draft).copy(countryFolder = folder))
    setCurrencyPickerOpen(pickerOpen, false)
    // A locked currency is kept when the folder changes; only an unlocked one follows the new
    // folder.
    if (!isCurrencyLocked(currencyLocked)) {
        applyCurrencyForCountryFolder(currencyLocked, currencies, draft, folder)
    }
}

internal fun openSheet(sheetOpen: MutableState<Boolean>) {
    setSheetOpen(sheetOpen, true)
}

/**
 * Both focus flags are cleared before scheduling, so the scheduler is handed the unfocused state.
 */
internal fun closeSheetAndSuggest(titleFocused: MutableState<Boolean>, descriptionFocused: MutableState<Boolean>, scope: CoroutineScope, suggestJob: MutableState<Job?>, draft: MutableState<SellDraft>) {
    setTitleFocused(titleFocused, false)
    setDescriptionFocused(descriptionFocused, false)
    scheduleCategorySuggest(scope, suggestJob, draft, titleFocused, descriptionFocused)
}

internal fun onConditionMenuChanged(conditionOpen: MutableState<Boolean>, expanded: Boolean) {
    setConditionMenuOpen(conditionOpen, expanded)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.ConditionDropdown(draft: MutableState<SellDraft>, conditionOpen: MutableState<Boolean>) {
    // Read-only with an empty onValueChange, so the condition changes only through the menu items
    // below.
    TextField(
        value = draftOf(draft).condition.displayLabel(),
        onValueChange = {},
        modifier = Modifier.menuAnchor().fillMaxWidth(),
        readOnly = true,
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isConditionMenuOpen(conditionOpen)) },
    )
    ExposedDropdownMenu(
        expanded = isConditionMenuOpen(conditionOpen),
        onDismissRequest = { setConditionMenuOpen(conditionOpen, false) },
    ) {
        // Offers every ListingCondition entry, in declaration order.
        ListingCondition.entries.forEach { candidate ->
            DropdownMenuItem(
                text = { Text(candidate.displayLabel()) },
                onClick = {
                    setDraft(draft, draftOf(draft).copy(condition = candidate))
                    setConditionMenuOpen(conditionOpen, false)
                },
            )
        }
    }
}

internal fun onDraftFlagChanged(draft: MutableState<SellDraft>, value: Boolean) {
    setDraft(draft, draftOf(draft).copy(flagged = value))
}

internal fun onDraftTextChanged(draft: MutableState<SellDraft>, scope: CoroutineScope, suggestJob: MutableState<Job?>, titleFocused: MutableState<Boolean>, descriptionFocused: MutableState<Boolean>, text: String) {
    setDraft(draft, draftOf(draft).copy(title = text))
    // Scheduled after the title is stored, so the suggestion is given the new text.
    scheduleCategorySuggest(scope, suggestJob, draft, titleFocused, descriptionFocused)
}

/**
 * Returns at once; submission runs in scope, and the MutableState holders are passed so the block
 * can update loading and status later.
 */
internal fun submitDraft(scope: CoroutineScope, store: MarketplaceStore, token: String?, session: AuthSession, draft: MutableState<SellDraft>, currencyLocked: MutableState<Boolean>, currencies: MutableState<List<CurrencyOption>>, loading: MutableState<Boolean>, statusText: MutableState<String?>, titleFocused: MutableState<Boolean>, descriptionFocused: MutableState<Boolean>, sheetOpen: MutableState<Boolean>) {
    scope.launch(block = submitSellDraftBlock(store, token, session, draft, currencyLocked, currencies, loading, statusText, titleFocused, descriptionFocused, sheetOpen))
}

internal fun dismissMenu(menuOpen: MutableState<Boolean>) {
    setMenuOpen(menuOpen, false)
}

/**
 * The menu is closed before closeSheet runs.
 */
internal fun dismissMenuAndInvoke(menuOpen: MutableState<Boolean>, closeSheet: () -> Unit) {
    setMenuOpen(menuOpen, false)
    closeSheet()
}

internal fun dismissDialog(menuOpen: MutableState<Boolean>) {
    setMenuOpen(menuOpen, false)
}

/**
 * Any edit here also closes the sheet and moves focus to the title.
 */
internal fun onTitleChanged(draft: MutableState<SellDraft>, titleFocused: MutableState<Boolean>, descriptionFocused: MutableState<Boolean>, sheetOpen: MutableState<Boolean>, text: String) {
    setDraft(draft, draftOf(draft).copy(description = text))
    setTitleFocused(titleFocused, true)
    setDescriptionFocused(descriptionFocused, false)
    setSheetOpen(sheetOpen, false)
}

internal fun hideSheet(sheetOpen: MutableState<Boolean>) {
    setSheetOpen(sheetOpen, false)
}

/**
 * Writing a MutableState value recomposes whatever reads it.
 */
private fun setDraft(mutableState: MutableState<SellDraft>, value: SellDraft) { mutableState.value = value }

private fun setCategorySuggestions(mutableState: MutableState<List<String>>, value: List<String>) { mutableState.value = value }

private fun setCurrencyOptions(mutableState: MutableState<List<CurrencyOption>>, value: List<CurrencyOption>) { mutableState.value = value }

private fun setSearchText(mutableState: MutableState<String>, value: String) { mutableState.value = value }

private fun setSearchQuery(mutableState: MutableState<String>, value: String) { mutableState.value = value }

private fun setSuggestJob(mutableState: MutableState<Job?>, value: Job?) { mutableState.value = value }
