/*
 * Maps icon names written in SF Symbol style to Material icons and draws the chosen icon tinted at
 * a fixed size. sfSymbolImageVector is a pure lookup that normalizes the name and returns an
 * ImageVector, with a generic category icon for anything unknown. SfSymbolIcon calls it, wraps the
 * vector in a remembered painter and renders it with Image. The two share nothing but the returned
 * vector, so the lookup can also be used alone wherever an ImageVector is needed.
 */
package com.example.reuse.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.BeachAccess
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Chair
import androidx.compose.material.icons.filled.Checkroom
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Eco
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LaptopMac
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.PedalBike
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.Work
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** SF Symbol 名 → Material 比較的近いアイコン。 */
fun sfSymbolImageVector(symbol: String?): ImageVector {
    // Trimming and lowercasing let the match ignore case and stray spaces, so " House.Fill "
    // becomes "house.fill" and maps to Home. A null symbol becomes an empty key and so falls to
    // the else branch.
    val key = symbol?.trim()?.lowercase().orEmpty()
    // A key must match the whole name exactly, with no prefix or suffix matching, so
    // "house.circle" falls through to the Category fallback. Several names share one icon:
    // "iphone" and "iphone.gen1" both give PhoneIphone, and "figure.run" and "figure.walk" both
    // give SportsSoccer. Each key appears only once, so reordering the branches does not change
    // the result.
    return when (key) {
        "house", "house.fill" -> Icons.Filled.Home
        "square.grid.2x2", "square.grid.2x2.fill" -> Icons.Filled.GridView
        "tag", "tag.fill" -> Icons.Filled.Sell
        "ticket", "ticket.fill" -> Icons.Filled.ConfirmationNumber
        "iphone" -> Icons.Filled.PhoneIphone
        "car", "car.fill" -> Icons.Filled.DirectionsCar
        "bicycle" -> Icons.Filled.PedalBike
        "tshirt", "tshirt.fill" -> Icons.Filled.Checkroom
        "leaf", "leaf.fill" -> Icons.Filled.Eco
        "gift", "gift.fill" -> Icons.Filled.CardGiftcard
        "book", "book.fill", "books.vertical" -> Icons.AutoMirrored.Filled.MenuBook
        "laptopcomputer", "laptop" -> Icons.Filled.LaptopMac
        "pawprint", "pawprint.fill" -> Icons.Filled.Pets
        "sofa", "sofa.fill" -> Icons.Filled.Chair
        "puzzlepiece.extension" -> Icons.Filled.Extension
        "sportscourt" -> Icons.Filled.SportsEsports
        "figure.child", "child.circle" -> Icons.Filled.ChildCare
        "graduationcap", "graduationcap.fill" -> Icons.Filled.School
        "cloud.snow" -> Icons.Filled.Cloud
        "iphone.gen1" -> Icons.Filled.PhoneIphone
        "memorychip", "memorychip.fill" -> Icons.Filled.Memory
        "figure.run" -> Icons.Filled.SportsSoccer
        "circle.circle" -> Icons.Filled.SportsEsports
        "wrench", "wrench.and.screwdriver", "wrench.and.screwdriver.fill" -> Icons.Filled.Build
        "building.2.fill" -> Icons.Filled.Apartment
        "figure.walk" -> Icons.Filled.SportsSoccer
        "figure.and.child.holdinghands" -> Icons.Filled.FamilyRestroom
        "puzzlepiece" -> Icons.Filled.Extension
        "cup.and.saucer" -> Icons.Filled.LocalCafe
        "beach.umbrella" -> Icons.Filled.BeachAccess
        "briefcase", "briefcase.fill" -> Icons.Filled.Work
        "building" -> Icons.Filled.Apartment
        "cloud" -> Icons.Filled.Cloud
        "cup.and.saucer.fill" -> Icons.Filled.LocalCafe
        "umbrella" -> Icons.Filled.BeachAccess
        else -> Icons.Filled.Category
    }
}

/**
 * Tint has no default, so every caller must pick a color. A null contentDescription, the default,
 * leaves the icon without an accessibility label.
 */
@Composable
fun SfSymbolIcon(
    symbol: String?,
    contentDescription: String? = null,
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 17.dp,
) {
    // The name lookup runs again on every recomposition. The painter is remembered against the
    // returned vector, so it is rebuilt only when the symbol maps to a different icon.
    val painter = rememberVectorPainter(sfSymbolImageVector(symbol))
    // ColorFilter.tint recolors the whole vector with the given color. The size modifier comes
    // after the caller's modifier and sets width and height to the same value, 17.dp unless
    // overridden.
    Image(
        painter = painter,
        contentDescription = contentDescription,
        modifier = modifier.size(size),
        colorFilter = ColorFilter.tint(tint),
    )
}
