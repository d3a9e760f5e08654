/*
 * Wraps the ReUseTheme from com.example.reuse.theme with darkTheme forced to false, so callers
 * always get the light look.
 */
package com.example.reuse.ui.theme

import androidx.compose.runtime.Composable
import com.example.reuse.theme.ReUseTheme

/** App-Theme im hellen ReUse-Look */
@Composable
fun ReUseTheme(content: @Composable () -> Unit) {
    ReUseTheme(darkTheme = false, content = content)
}
