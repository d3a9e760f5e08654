/*
 * Defines one file-private composable drawing the Material Public icon at a fixed 30 dp, tinted
 * with the theme's dark green token.
 */
package com.example.reuse.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.reuse.theme.ReUseThemeTokens

/**
 * The null content description marks the icon as decorative for accessibility services.
 */
private val transferStatusIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Public,
        contentDescription = null,
        modifier = Modifier.size(30.dp),
        tint = ReUseThemeTokens.greenDark
    )
}
