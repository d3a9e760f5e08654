/*
 * Holds the messages screen's composable lambdas as fields of a singleton object, each delegating
 * to a private composable that draws one icon, the screen title or the placeholder text. Because
 * the lambdas capture no values, each is created once with the object, and every read returns that
 * same instance. Title and placeholder strings are looked up in LocalizationStore by key.
 */
package com.example.reuse.ui.messages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.theme.ReUseThemeTokens
import com.example.reuse.ui.components.ScreenTitle

/**
 * Composable lambdas of the messages screen that capture nothing.
 */
internal object MessagesScreenLambdas {
    val backIconContent: @Composable () -> Unit = {
        backIcon()
    }

    val starIconContent: @Composable () -> Unit = {
        starIcon()
    }

    val deleteIconContent: @Composable () -> Unit = {
        deleteIcon()
    }

    val placeholderContent: @Composable () -> Unit = {
        placeholderText()
    }

    /**
     * The LazyItemScope receiver lets this lambda be passed directly as a lazy list item's
     * content, though the body never uses the receiver.
     */
    val titleItemContent: @Composable LazyItemScope.() -> Unit = {
        titleItem()
    }

    @Composable
    private fun titleItem() {
        ScreenTitle(LocalizationStore.t("messages.title"))
    }

    @Composable
    private fun backIcon() {
        // A null contentDescription marks these icons as decorative, so accessibility services
        // skip them.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
        )
    }

    @Composable
    private fun starIcon() {
        // The tint is a hard-coded color rather than a theme token, unlike the delete icon below.
        Icon(
            imageVector = Icons.Default.Star,
            contentDescription = null,
            tint = Color(0xFFFF9800),
        )
    }

    @Composable
    private fun deleteIcon() {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = null,
            tint = ReUseThemeTokens.heart,
        )
    }

    @Composable
    private fun placeholderText() {
        Text(
            text = LocalizationStore.t("messages.placeholder"),
        )
    }
}
