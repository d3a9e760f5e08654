/*
 * Lets the user edit marketplace search filters kept in a MarketplaceStore from a modal bottom
 * sheet: a home-country toggle, a maximum price, a sort order, a category and a refurbished-only
 * toggle. Most controls read and write store properties directly. The price limit is the
 * exception. It is edited through a logarithmic slider and a free-text field whose values live in
 * local state, and each change to either one recomputes the other and writes store.maxPrice. A
 * LaunchedEffect seeds that local state from the store once, and the category picker is composed
 * as a separate flow next to the sheet.
 */
package com.example.reuse.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.reuse.data.MarketplaceStore
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.CategoryCatalog
import com.example.reuse.model.CurrencyCatalog
import com.example.reuse.model.ListingSortOption
import com.example.reuse.theme.ReUseFont
import com.example.reuse.theme.ReUseThemeTokens
import com.example.reuse.ui.category.CategoryPickerFlow
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

@OptIn(ExperimentalMaterial3Api::class)
@Composable
/**
 * Sheet-based search filter panel for price, category, sort, and trust toggles.
 */
fun FilterSheet(store: MarketplaceStore, onDismiss: () -> Unit) {
    // Opens straight to full height instead of stopping at a partial expansion.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var showCategoryPicker by remember { mutableStateOf(false) }
    // Slider position on a 0 to sliderMax scale, where 0.0 stands for no price limit; it starts
    // there until the LaunchedEffect below syncs it with the store.
    var sliderValue by remember { mutableDoubleStateOf(0.0) }
    val currency = CurrencyCatalog.defaultCode()
    val sliderMax = 1000.0
    // Upper bound for any price limit. With sliderMax at 1000 the slider spans nine decades, so
    // every 1000/9 ≈ 111 steps multiply the price by ten.
    val priceMax = 1_000_000_000.0

    // Maps a slider position onto a logarithmic scale as 10^(position/sliderMax ×
    // log10(priceMax)), rounded to a whole amount. Position 500 gives 10^4.5 ≈ 31622.8, so 31623,
    // and 1000 gives 1,000,000,000. Positions below 1 are raised to 1, which gives about 1.02 and
    // rounds to 1.
    fun sliderToPrice(value: Double): Double {
        val clamped = value.coerceIn(1.0, sliderMax)
        return 10.0.pow((clamped / sliderMax) * log10(priceMax)).roundToInt().toDouble()
    }

    // Inverse of sliderToPrice, without rounding: a price of 1000 gives 3/9 × 1000 ≈ 333.3. Prices
    // under 1 are raised to 1 and land on position 0, and prices above priceMax pin the slider at
    // its end.
    fun priceToSlider(price: Double): Double {
        val clamped = price.coerceIn(1.0, priceMax)
        return (log10(clamped) / log10(priceMax)) * sliderMax
    }

    // Raw text of the price field, kept apart from store.maxPrice so partial or unparsable input
    // stays visible while the user types.
    var priceText by remember { mutableStateOf("") }

    // Runs once when the sheet enters composition. A positive stored limit is capped at priceMax,
    // written back, and copied into the slider and the text field. A null or non-positive limit
    // leaves both at their empty defaults.
    LaunchedEffect(Unit) {
        val current = store.maxPrice
        if (current != null && current > 0) {
            val bounded = min(current, priceMax)
            store.maxPrice = bounded
            sliderValue = priceToSlider(bounded)
            // Amounts of 1 or more are rounded to whole numbers, and amounts under 1 show two
            // decimals so they do not round to 0.
            priceText = if (bounded >= 1) bounded.roundToInt().toString() else String.format("%.2f", bounded)
        }
    }

    // Read so the sheet recomposes when the language or translations change
    LocalizationStore.language
    LocalizationStore.revision

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // Header row. The two weighted spacers split the free width equally, which centres the
            // title between the reset and done buttons.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Besides clearing the store's filters, this also resets the slider and text.
                // Those are local to this composable and would otherwise keep showing the old
                // limit.
                TextButton(
                    onClick = {
                        store.resetFilters()
                        sliderValue = 0.0
                        priceText = ""
                    },
                    content = resetLabel,
                )
                Spacer(Modifier.weight(1f))
                Text(LocalizationStore.t("search.filter"), style = ReUseFont.title(18f))
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onDismiss, content = doneLabel)
            }

            Text(
                LocalizationStore.t("filter.homeCountry"),
                style = ReUseFont.caption(12f),
                color = ReUseThemeTokens.secondary,
            )
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(LocalizationStore.t("filter.homeCountry"), style = ReUseFont.body(14f))
                    Text(
                        if (store.searchHomeCountryOnly) LocalizationStore.t("filter.homeCountry.on")
                        else LocalizationStore.t("filter.homeCountry.off"),
                        style = ReUseFont.caption(11f),
                        color = ReUseThemeTokens.secondary,
                    )
                }
                // Writes straight to the store. The caption above reads the same flag, so its
                // on/off text follows the switch.
                Switch(
                    checked = store.searchHomeCountryOnly,
                    onCheckedChange = { store.searchHomeCountryOnly = it },
                    colors = SwitchDefaults.colors(checkedTrackColor = ReUseThemeTokens.green),
                )
            }

            Text(
                LocalizationStore.t("filter.price"),
                style = ReUseFont.caption(12f),
                color = ReUseThemeTokens.secondary,
                modifier = Modifier.padding(top = 12.dp),
            )

            // The translated template has two %s slots filled in order: the currency code first,
            // then the limit rounded to a whole number. With no limit, the separate no-limit text
            // is shown.
            val effectivePriceLabel = store.maxPrice?.let {
                LocalizationStore.t("filter.priceUpTo")
                    .replaceFirst("%s", currency)
                    .replaceFirst("%s", it.roundToInt().toString())
            } ?: LocalizationStore.t("filter.noPriceLimit")
            Text(effectivePriceLabel, style = ReUseFont.body(14f))

            // Dragging to 0 removes the limit. Any other position stores the rounded logarithmic
            // price and overwrites the text field with it, so after a drag the two inputs agree.
            Slider(
                value = sliderValue.toFloat(),
                onValueChange = { new ->
                    sliderValue = new.toDouble()
                    if (sliderValue <= 0.0) {
                        store.maxPrice = null
                        priceText = ""
                    } else {
                        val price = sliderToPrice(sliderValue)
                        store.maxPrice = price
                        priceText = price.roundToInt().toString()
                    }
                },
                valueRange = 0f..sliderMax.toFloat(),
            )

            // Spaces and apostrophes are dropped as thousands separators, and a comma becomes a
            // decimal point, so 1'000,5 parses as 1000.5. Text that still fails to parse, such as
            // 1,000.50 becoming 1.000.50, stays on screen but leaves the store and the slider
            // unchanged.
            TextField(
                value = priceText,
                onValueChange = { text ->
                    priceText = text
                    val normalized = text
                        .replace(" ", "")
                        .replace("'", "")
                        .replace(",", ".")
                    if (normalized.isEmpty()) {
                        store.maxPrice = null
                        sliderValue = 0.0
                        return@TextField
                    }
                    val parsed = normalized.toDoubleOrNull()
                    if (parsed != null) {
                        // Clamping affects only the store and the slider. Typing 2000000000 stores
                        // 1,000,000,000 while the field still shows what was typed, and zero or
                        // negative amounts clear the limit.
                        val price = parsed.coerceIn(0.0, priceMax)
                        if (price <= 0) {
                            store.maxPrice = null
                            sliderValue = 0.0
                        } else {
                            store.maxPrice = price
                            sliderValue = priceToSlider(price)
                        }
                    }
                },
                label = { Text(LocalizationStore.t("filter.priceAmountOptional").replace("%s", currency)) },
                modifier = Modifier.fillMaxWidth(),
            )

            Text(LocalizationStore.t("filter.sortBy"), style = ReUseFont.caption(12f), modifier = Modifier.padding(top = 12.dp))
            // Shows one clickable row per sort option. The chosen option is tinted greenDark, and
            // tapping a row stores that option.
            ListingSortOption.entries.forEach { option ->
                val selected = store.sortOption == option
                Text(
                    option.displayLabel(),
                    style = ReUseFont.body(14f),
                    color = if (selected) ReUseThemeTokens.greenDark else ReUseThemeTokens.text,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { store.sortOption = option }
                        .padding(vertical = 8.dp),
                )
            }

            Text(LocalizationStore.t("filter.categorySection"), style = ReUseFont.caption(12f), modifier = Modifier.padding(top = 12.dp))
            // Tapping anywhere in this row opens the category picker. The second line shows the
            // selected category's path, or the all-categories text when none is set.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showCategoryPicker = true }
                    .padding(vertical = 10.dp),
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(LocalizationStore.t("filter.chooseCategory"), style = ReUseFont.caption(12f), color = ReUseThemeTokens.secondary)
                    Text(
                        store.selectedCategoryId?.let { CategoryCatalog.displayPath(it) }
                            ?: LocalizationStore.t("filter.allCategories"),
                        style = ReUseFont.body(14f),
                    )
                }
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = ReUseThemeTokens.secondary)
            }
            // The clear button appears only while a category is selected.
            if (store.selectedCategoryId != null) {
                TextButton(onClick = { store.clearCategoryFilter() }, content = resetCategoryLabel)
            }

            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
            ) {
                Text(LocalizationStore.t("filter.onlyRefurbished"), style = ReUseFont.body(14f), modifier = Modifier.weight(1f))
                Switch(
                    checked = store.onlyRefurbished,
                    onCheckedChange = { store.onlyRefurbished = it },
                    colors = SwitchDefaults.colors(checkedTrackColor = ReUseThemeTokens.green),
                )
            }
        }
    }

    // The picker is composed after the sheet, outside its content. It receives an empty string
    // when no category is selected, and an empty id coming back means clear the category. A
    // selection or a dismissal both close it.
    if (showCategoryPicker) {
        CategoryPickerFlow(
            selectedCategoryId = store.selectedCategoryId.orEmpty(),
            onSelect = { id ->
                if (id.isEmpty()) store.clearCategoryFilter() else store.selectCategory(id)
                showCategoryPicker = false
            },
            onDismiss = { showCategoryPicker = false },
        )
    }
}
