/*
 * Keeps reusable lambdas that render ReUseContent inside ReUseTheme.
 */
package com.example.reuse.ui

import androidx.compose.runtime.Composable
import com.example.reuse.theme.ReUseTheme

internal object ComposableSingletons {
    // Not named ReUseAppRootKt: the Compose compiler generates ComposableSingletons$ReUseAppRootKt itself.
    internal object ReUseAppRoot {
        /**
         * Reads content only when invoked, after object initialization, so the later declaration
         * is set by then.
         */
        internal val themedContent: @Composable () -> Unit = {
            ReUseTheme(content = content)
        }

        internal val content: @Composable () -> Unit = {
            ReUseContent()
        }
    }
}
