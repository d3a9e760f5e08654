/*
 * Holds three RowScope composable lambdas that fit a Material button's content slot; each looks up
 * its text in LocalizationStore by key whenever it is composed.
 */
package com.example.reuse.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.example.reuse.l10n.LocalizationStore

/** Text button labels used by the filter sheet. */
internal val resetLabel: @Composable RowScope.() -> Unit = { Text(LocalizationStore.t("home.reset")) }
internal val doneLabel: @Composable RowScope.() -> Unit = { Text(LocalizationStore.t("common.done")) }
internal val resetCategoryLabel: @Composable RowScope.() -> Unit = { Text(LocalizationStore.t("filter.resetCategory")) }
