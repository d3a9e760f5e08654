/*
 * Hosts the app's six-tab main screen: one state-held index picks which screen fills the upper
 * area and which cell of the bottom bar is highlighted. The index starts from the caller's value
 * or, failing that, from the value last saved in shared preferences, and each change is saved back
 * and reported through the callback. Later changes to the caller's value are pushed into the
 * state, while taps on the bar set it directly. TabBar only draws the bar and reports tapped
 * indices; it keeps no state of its own.
 */
package com.example.reuse.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.reuse.R
import com.example.reuse.l10n.L10nDict
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.theme.ReUseThemeTokens
import com.example.reuse.ui.components.AeroBackground
import com.example.reuse.ui.home.HomeScreen
import com.example.reuse.ui.messages.MessagesScreen
import com.example.reuse.ui.profile.ProfileScreen
import com.example.reuse.ui.profile.SettingsTabScreen
import com.example.reuse.ui.search.SearchScreen
import com.example.reuse.ui.sell.SellScreen

/**
 * Preferences file and key under which the last selected tab index is kept between launches.
 */
private const val TAB_PREFS = "reuse"
private const val TAB_KEY = "reuse.selectedTab"

/** Ana sayfa, Ara, + SAT, Mesaj, Ayarlar, Profil sekmeleri. */
@Composable
fun MainTabScreen(
    selectedTabExternal: Int? = null,
    onTabSelected: ((Int) -> Unit)? = null
) {
    val context = LocalContext.current
    // Remembered so the preferences handle is looked up once, not on every recomposition.
    val prefs = remember { context.getSharedPreferences(TAB_PREFS, android.content.Context.MODE_PRIVATE) }
    val selectedTabState = remember {
        // Only the stored value is clamped to 0..5, so a saved 9 opens tab 5; with nothing saved
        // the default is 0, the home tab.
        mutableIntStateOf(selectedTabExternal ?: prefs.getInt(TAB_KEY, 0).coerceIn(0, 5))
    }
    // Keyed on the caller's value, so it reruns only when that value changes; a null value leaves
    // the locally chosen tab as it is.
    LaunchedEffect(selectedTabExternal) {
        if (selectedTabExternal != null && selectedTabExternal != selectedTabState.intValue) {
            // An outside value of 7 is stored as 5, keeping the index inside the six tabs.
            selectedTabState.intValue = selectedTabExternal.coerceIn(0, 5)
        }
    }
    val selectedTab = selectedTabState.intValue
    // Runs when the screen first appears and again on each index change, so the initial tab is
    // also saved and reported; nothing needs undoing, hence the empty onDispose.
    DisposableEffect(selectedTab) {
        // apply() writes asynchronously, so saving does not block the frame.
        prefs.edit().putInt(TAB_KEY, selectedTabState.intValue).apply()
        onTabSelected?.invoke(selectedTabState.intValue)
        onDispose { }
    }

    val dict = L10nDict
    val language = LocalizationStore.language
    // Read so the key block below can restart the content screen when the localization revision
    // changes.
    val l10nRev = LocalizationStore.revision
    // The order here must match the indices in the when block below: 0 home, 1 search, 2 sell, 3
    // messages, 4 settings, 5 profile. Titles are looked up again on each recomposition with the
    // current language.
    val tabs = listOf(
        TabItem(dict.string("tab.home", language), drawable = R.drawable.tab_home),
        TabItem(dict.string("tab.search", language), drawable = R.drawable.tab_search),
        TabItem(dict.string("tab.sell", language), isPlus = true),
        TabItem(dict.string("tab.messages", language), drawable = R.drawable.tab_messages),
        TabItem(dict.string("tab.settings", language), vector = Icons.Default.Settings),
        TabItem(dict.string("tab.profile", language), drawable = R.drawable.tab_profile)
    )

    Box(modifier = Modifier.fillMaxSize()) {
        AeroBackground()
        Column(modifier = Modifier.fillMaxSize()) {
            // weight(1f) gives the content all the height the tab bar leaves, which keeps the bar
            // at the bottom.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                // A new revision discards and recreates the shown screen, dropping its remembered
                // state, so it is built again with the new language's texts.
                key(l10nRev) {
                    // Any index outside 0..4 falls through to the profile screen.
                    when (selectedTab) {
                        0 -> HomeScreen(onSellClick = { selectedTabState.intValue = 5 })
                        1 -> SearchScreen()
                        2 -> SellScreen(onBack = { selectedTabState.intValue = 5 })
                        3 -> MessagesScreen()
                        4 -> SettingsTabScreen()
                        else -> ProfileScreen()
                    }
                }
            }

            // The bar reports a tap as an index and this sets the state, which in turn triggers
            // the save-and-report effect above.
            TabBar(
                tabs = tabs,
                selectedIndex = selectedTab,
                onTabSelected = { selectedTabState.intValue = it }
            )
        }
    }
}

/**
 * Draws the bottom bar: a translucent backdrop with a hairline top edge, then one fixed-width cell
 * per tab item in list order. The cell at selectedIndex gets the dark green color and a rounded
 * highlight, and tapping a cell passes its index to onTabSelected.
 */
@Composable
private fun TabBar(
    tabs: List<TabItem>,
    selectedIndex: Int,
    onTabSelected: (Int) -> Unit
) {
    // The gradient is painted first and the 55% white layer over it; navigationBarsPadding keeps
    // the cells above the system navigation bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color.White.copy(alpha = 0.35f),
                        Color(0xFFC7E5F9).copy(alpha = 0.25f)
                    )
                )
            )
            .background(Color.White.copy(alpha = 0.55f))
            .navigationBarsPadding()
            .padding(top = 8.dp, bottom = 6.dp)
    ) {
        // A 0.6dp white line that separates the bar from the content above it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.6.dp)
                .background(Color.White.copy(alpha = 0.55f))
        )
        // Six 48dp cells make the row 288dp wide, centered on wider screens.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            tabs.forEachIndexed { index, item ->
                val isSelected = index == selectedIndex
                // The click lambda is cached per index and rebuilt only when the callback or the
                // index changes.
                val onClick = remember(onTabSelected, index) { { onTabSelected(index) } }
                val color = if (isSelected) ReUseThemeTokens.greenDark else ReUseThemeTokens.secondary

                // Padding comes after clickable, so the whole 48dp width, padding included, reacts
                // to taps.
                Column(
                    modifier = Modifier
                        .width(48.dp)
                        .clickable(onClick = onClick)
                        .padding(horizontal = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A fixed 36x24dp slot, so icons line up whether or not the highlight is drawn
                    // behind them.
                    Box(
                        modifier = Modifier.size(36.dp, 24.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Drawn before the icon, so it sits behind it in the Box.
                        if (isSelected) {
                            Box(
                                modifier = Modifier
                                    .size(36.dp, 24.dp)
                                    .background(
                                        Brush.verticalGradient(
                                            colors = listOf(
                                                Color.White.copy(alpha = 0.9f),
                                                ReUseThemeTokens.aqua.copy(alpha = 0.4f)
                                            )
                                        ),
                                        shape = RoundedCornerShape(8.dp)
                                    )
                                    .border(0.8.dp, Color.White.copy(alpha = 0.85f), RoundedCornerShape(8.dp))
                            )
                        }
                        when {
                            // The first matching branch wins: the plus flag beats a vector, and a
                            // vector beats a drawable; an item with none of these shows only its
                            // title.
                            item.isPlus -> Icon(
                                imageVector = Icons.Default.Add,
                                contentDescription = item.title,
                                modifier = Modifier.size(18.dp),
                                tint = color
                            )
                            item.vector != null -> Icon(
                                imageVector = item.vector,
                                contentDescription = item.title,
                                modifier = Modifier.size(18.dp),
                                tint = color
                            )
                            // Drawables get the same tint color as the vector icons, so selected
                            // and unselected cells look alike across icon types.
                            item.drawable != null -> Image(
                                painter = painterResource(id = item.drawable),
                                contentDescription = item.title,
                                modifier = Modifier.size(18.dp),
                                colorFilter = ColorFilter.tint(color)
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(3.dp))
                    // maxLines = 1 keeps a long translated title from making the bar taller; it is
                    // clipped within the 40dp left inside the cell's padding.
                    Text(
                        text = item.title,
                        color = color,
                        fontSize = 8.5.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
