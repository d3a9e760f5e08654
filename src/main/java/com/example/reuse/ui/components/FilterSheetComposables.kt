package com.example.reuse.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.example.reuse.l10n.LocalizationStore

/** Text button labels used by the filter sheet. */
private val resetLabel: @Composable RowScope.() -> Unit = { Text(LocalizationStore.t("home.reset")) }
/**
 * Labels are looked up during composition, so they follow the current language; the RowScope
 * receiver fits button content slots.
 */
private val doneLabel: @Composable RowScope.() -> Unit = { Text(LocalizationStore.t("common.done")) }
private val resetCategoryLabel: @Composable RowScope.() -> Unit = { Text(LocalizationStore.t("filter.resetCategory")) }
