package com.example.reuse.ui

import androidx.compose.runtime.Composable
import com.example.reuse.theme.ReUseTheme

internal object ComposableSingletons {
    // Not named ReUseAppRootKt: the Compose compiler generates ComposableSingletons$ReUseAppRootKt itself.
    internal object ReUseAppRoot {
        /**
         * The inner lambda is read only when this one runs, after the object is initialised, so
         * declaration order doesn't matter.
         */
        internal val `lambda-1943348545`: @Composable () -> Unit = {
            ReUseTheme(content = `lambda-1168432644`)
        }

        internal val `lambda-1168432644`: @Composable () -> Unit = {
            ReUseContent()
        }
    }
}
