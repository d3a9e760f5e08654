/*
 * Renders a screen heading as full-width text, colored from the theme tokens and styled with the
 * title font built from ReUseFont.
 */
package com.example.reuse.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.reuse.theme.ReUseFont
import com.example.reuse.theme.ReUseThemeTokens

@Composable
fun ScreenTitle(
    title: String,
    modifier: Modifier = Modifier,
) {
    val barTitleStyle = ReUseFont.title(20f)
    // Padding follows fillMaxWidth, so the 4.dp top and 2.dp bottom spacing sits inside the
    // full-width bounds.
    Text(
        text = title,
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 2.dp),
        color = ReUseThemeTokens.text,
        style = barTitleStyle,
    )
}
