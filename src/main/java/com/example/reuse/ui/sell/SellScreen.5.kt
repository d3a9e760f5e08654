package com.example.reuse.ui.sell

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.CurrencyOption
import com.example.reuse.model.SellDraft
import kotlinx.coroutines.CoroutineScope

// Title edits also restart the category suggestion.
internal fun onTitleChange(
    draftState: MutableState<SellDraft>,
    scope: CoroutineScope,
    categoryTouched: MutableState<Boolean>,
    suggestPending: MutableState<Boolean>,
    suggestLoading: MutableState<Boolean>,
    title: String,
) {
    draftState.value = draftState.value.copy(title = title)
    // The title is written first because the scheduler is handed the draft state, not the new
    // title.
    scheduleCategorySuggest(scope, categoryTouched, draftState, suggestPending, suggestLoading)
}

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
    // Read-only with a no-op onValueChange, so the currency code changes only through a menu pick.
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
    // A pick also sets currencyPicked, which separates an explicit choice from the draft's
    // starting code.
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

internal fun onPriceChange(draftState: MutableState<SellDraft>, price: String) {
    // The price is stored as typed, so it can be empty or non-numeric here.
    draftState.value = draftState.value.copy(price = price)
}

internal fun onBenefitsEnabledChange(draftState: MutableState<SellDraft>, enabled: Boolean) {
    draftState.value = draftState.value.copy(benefitsEnabled = enabled)
}

internal fun onCountryExpandedChange(countryExpanded: MutableState<Boolean>, expanded: Boolean) {
    countryExpanded.value = expanded
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.PublishCountryDropdown(
    draftState: MutableState<SellDraft>,
    defaultCountry: String,
    countryExpanded: MutableState<Boolean>,
    locationSuggestedCountries: MutableState<List<String>>,
    standardItemText: @Composable () -> Unit,
    onStandardPicked: () -> Unit,
    countryItemText: @Composable (String) -> Unit,
    onCountryPicked: (String) -> Unit,
) {
    // An empty publish country means the standard region of the default country.
    TextField(
        value = draftState.value.publishCountry.ifEmpty {
            // Display text only: the draft keeps publishCountry empty, and the "%s" in the
            // localized template is replaced with the default country.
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
    ExposedDropdownMenu(
        expanded = countryExpanded.value,
        onDismissRequest = { countryExpanded.value = false },
    ) {
        // The standard entry is always first and still shows when there are no location
        // suggestions.
        DropdownMenuItem(
            text = standardItemText,
            onClick = onStandardPicked,
        )
        // Picks go only through the callbacks, so this menu never writes publishCountry or closes
        // itself; the caller must do both.
        locationSuggestedCountries.value.forEach { c ->
            DropdownMenuItem(
                text = { countryItemText(c) },
                onClick = { onCountryPicked(c) },
            )
        }
    }
}
