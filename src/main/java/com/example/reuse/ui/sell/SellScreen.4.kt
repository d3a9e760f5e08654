package com.example.reuse.ui.sell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.reuse.data.AuthSession
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.CategoryCatalog
import com.example.reuse.theme.ReUseFont
import com.example.reuse.theme.ReUseThemeTokens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    currencyExpandedState: MutableState<Boolean>,
    currencyManuallyChosenState: MutableState<Boolean>,
    currencyOptionsState: MutableState<List<String>>,
    countryExpandedState: MutableState<Boolean>,
    defaultCountryLabel: String,
    session: AuthSession,
    publishCountryChosenState: MutableState<Boolean>,
    showCategoryPickerState: MutableState<Boolean>,
    conditionExpandedState: MutableState<Boolean>,
) {
    // All form state is hoisted to the caller. These delegates write through to the caller's
    // MutableState objects, so values outlive this composable.
    var draft by draftState
    var titleManuallyEdited by titleManuallyEditedState
    var categoryManuallyChanged by categoryManuallyChangedState
    var categoryAutoSuggested by categoryAutoSuggestedState
    var currencyExpanded by currencyExpandedState
    var currencyManuallyChosen by currencyManuallyChosenState
    // Currency options are only read here. The list is supplied by the caller.
    val currencyOptions by currencyOptionsState
    var countryExpanded by countryExpandedState
    var publishCountryChosen by publishCountryChosenState
    var showCategoryPicker by showCategoryPickerState
    var conditionExpanded by conditionExpandedState

    // Suggests a category from the current text unless the user picked one by hand.
    fun suggestCategory() {
        // A category picked by hand is never overwritten by a suggestion. The check runs here,
        // before the coroutine starts.
        if (categoryManuallyChanged) return
        scope.launch {
            val suggested = CategoryCatalog.suggestCategoryId(draft.title, draft.description) ?: return@launch
            // The copy is taken from the draft as it is when the suggestion arrives, so edits made
            // while it was computed are kept. A null suggestion returns early and leaves the
            // current category unchanged.
            draft = draft.copy(categoryId = suggested)
            categoryAutoSuggested = true
        }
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
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ExposedDropdownMenuBox(
                expanded = currencyExpanded,
                onExpandedChange = { currencyExpanded = it },
                modifier = Modifier.width(88.dp),
            ) {
                // The field is read-only with a no-op onValueChange, so the currency only changes
                // through the menu below.
                OutlinedTextField(
                    value = draft.currency,
                    onValueChange = {},
                    readOnly = true,
                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = currencyExpanded) },
                )
                ExposedDropdownMenu(
                    expanded = currencyExpanded,
                    onDismissRequest = { currencyExpanded = false },
                ) {
                    currencyOptions.forEach { c ->
                        DropdownMenuItem(
                            text = { Text(c) },
                            onClick = {
                                draft = draft.copy(currency = c)
                                currencyManuallyChosen = true
                                currencyExpanded = false
                            },
                        )
                    }
                }
            }
            OutlinedTextField(
                value = draft.priceText,
                onValueChange = {
                    val f = it.filter { ch -> ch.isDigit() || ch == '.' || ch == ',' }
                    draft = draft.copy(priceText = f)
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
        ExposedDropdownMenuBox(
            expanded = countryExpanded,
            onExpandedChange = { countryExpanded = it },
        ) {
            // Labels are rebuilt only when session.useLocalAppTab changes. publishCountryIndex
            // indexes this list, so its order must match Countries.all().
            val countryLabels = remember(session.useLocalAppTab) {
                Countries.all().map { c -> LocalizationStore.localizedCountryName(c) }
            }
            OutlinedTextField(
                value = countryLabels.getOrElse(draft.publishCountryIndex) { defaultCountryLabel },
                onValueChange = {},
                readOnly = true,
                modifier = Modifier.menuAnchor().fillMaxWidth(),
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = countryExpanded) },
            )
            ExposedDropdownMenu(
                expanded = countryExpanded,
                onDismissRequest = { countryExpanded = false },
            ) {
                countryLabels.forEachIndexed { index, label ->
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = {
                            draft = draft.copy(publishCountryIndex = index)
                            publishCountryChosen = true
                            countryExpanded = false
                        },
                    )
                }
            }
        }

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
                val short = CategoryCatalog.displayPath(draft.categoryId)
                Text(
                    text = short,
                    style = ReUseFont.body(14f),
                    color = if (draft.hasCategory) ReUseThemeTokens.text else ReUseThemeTokens.heart,
                )
                // The auto-suggested note takes precedence over the missing-category hint. Only
                // one of the two is ever shown.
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

        // The unlock link appears only after a manual pick. It hands the category back to
        // automatic suggestion.
        if (categoryManuallyChanged) {
            Text(
                text = LocalizationStore.t("sell.categoryUnlock"),
                style = ReUseFont.caption(12f),
                color = ReUseThemeTokens.greenDark,
                modifier = Modifier.clickable {
                    // The manual flag must be cleared before suggestCategory() runs, or it returns
                    // at once. The auto flag is reset so the "auto" note stays hidden until a new
                    // suggestion actually lands.
                    categoryManuallyChanged = false
                    categoryAutoSuggested = false
                    suggestCategory()
                },
            )
        }

        Text(
            text = LocalizationStore.t("sell.condition"),
            style = ReUseFont.caption(12f),
            color = ReUseThemeTokens.secondary,
        )
        ExposedDropdownMenuBox(
            expanded = conditionExpanded,
            onExpandedChange = { conditionExpanded = it },
        ) {
            OutlinedTextField(
                value = ListingCondition.entries[draft.conditionIndex].label(),
                onValueChange = {},
                readOnly = true,
                modifier = Modifier.menuAnchor().fillMaxWidth(),
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = conditionExpanded) },
            )
            ExposedDropdownMenu(
                expanded = conditionExpanded,
                onDismissRequest = { conditionExpanded = false },
            ) {
                ListingCondition.entries.forEachIndexed { i, c ->
                    DropdownMenuItem(
                        text = { Text(c.label()) },
                        onClick = {
                            draft = draft.copy(conditionIndex = i)
                            conditionExpanded = false
                        },
                    )
                }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(LocalizationStore.t("sell.shipping"), modifier = Modifier.weight(1f))
            Switch(
                checked = draft.shippingAvailable,
                onCheckedChange = { draft = draft.copy(shippingAvailable = it) },
                colors = SwitchDefaults.colors(checkedTrackColor = ReUseThemeTokens.green),
            )
        }

        OutlinedTextField(
            value = draft.description,
            onValueChange = {
                draft = draft.copy(description = it)
                suggestCategory()
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp),
            placeholder = { Text(LocalizationStore.t("sell.descriptionPlaceholder"), style = ReUseFont.caption(12f)) },
        )
    }
}
