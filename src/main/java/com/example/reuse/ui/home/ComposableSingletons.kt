/*
 * Holds the home screen's fixed composable lambdas as vals in nested objects. Each lambda is
 * created once, on first access to its object, and every reader then gets that same instance.
 */
package com.example.reuse.ui.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.theme.ReUseThemeTokens

object ComposableSingletons {
    object HomeScreenKt {
        /**
         * The text is looked up through LocalizationStore each time the lambda runs, not when it
         * is created, so the lambda itself stays fixed.
         */
        internal val searchPlaceholder: (@Composable () -> Unit) = @Composable {
            Text(LocalizationStore.t("home.searchPlaceholder"))
        }

        internal val searchLeadingIcon: (@Composable () -> Unit) = @Composable {
            // A null contentDescription gives the icon no accessibility label of its own.
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null,
                tint = ReUseThemeTokens.secondary,
            )
        }

        /**
         * The LazyItemScope receiver lets this serve directly as a lazy list item's content,
         * adding one 24 dp tall empty item.
         */
        internal val feedBottomSpacer: (@Composable LazyItemScope.() -> Unit) =
            @Composable {
                Spacer(modifier = Modifier.height(24.dp))
            }
    }
}
