/*
 * Defines the app's fixed colors as top-level Compose Color constants in 0xAARRGGBB form, each
 * fully opaque through the leading FF alpha byte. The ReUse set includes two three-stop start, mid
 * and end groups, one for the background gradient and one for the brand gradient.
 */
package com.example.reuse.ui.theme

import androidx.compose.ui.graphics.Color

val ReUseGreen = Color(0xFF6BC647)
val ReUseGreenDark = Color(0xFF2D8C38)
val ReUseAqua = Color(0xFF33ADF2)
val ReUseSky = Color(0xFF59C6F9)
val ReUseText = Color(0xFF192838)
val ReUseSecondary = Color(0xFF596B7A)
val ReUseBg = Color(0xFF6BD1E0)
val ReUseHeart = Color(0xFFEA4759)
val ReUseImagePlaceholder = Color(0xFFBFD8EA)
val ReUseBgGradientStart = Color(0xFF389EF2)
val ReUseBgGradientMid = Color(0xFF66E0D8)
val ReUseBgGradientEnd = Color(0xFF8CEA7A)
val ReUseBrandGradientStart = Color(0xFFB2F28C)
val ReUseBrandGradientMid = Color(0xFF6BC62D)
val ReUseBrandGradientEnd = Color(0xFF388C14)

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)
