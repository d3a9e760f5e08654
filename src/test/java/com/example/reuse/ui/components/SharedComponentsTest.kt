/*
 * Robolectric Compose tests for the shared components: the app background, the listing card, the
 * filter sheet, the photo carousel and the button. Each test drives the UI through semantics
 * nodes, then checks the outcome in a MarketplaceStore or in what AppComposition's readers report
 * as drawn brushes, colour filters and bitmaps. The listing-card test posts real listings to the
 * stub server and refreshes the store before composing. The later tests pin down the input rules
 * behind these components: price parsing and capping, the logarithmic slider, and symbol-name
 * lookup.
 */
package com.example.reuse.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Home
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import com.example.reuse.R
import com.example.reuse.data.AppBackgroundMode
import com.example.reuse.data.AppWallpaper
import com.example.reuse.data.BackgroundPreference
import com.example.reuse.data.MarketplaceStore
import com.example.reuse.l10n.CategoryL10n
import com.example.reuse.model.CategoryCatalog
import com.example.reuse.model.CurrencyCatalog
import com.example.reuse.model.ListingSortOption
import com.example.reuse.theme.ReUseThemeTokens
import com.example.reuse.data.app
import com.example.reuse.data.registeredSession
import com.example.reuse.data.saveOnStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedComponentsTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Built on first use, so every test instance that needs a store gets its own.
     */
    private val store by lazy { MarketplaceStore(app) }

    private fun wallpaperBitmap(w: AppWallpaper): String {
        // Puts an underscore before each capital letter except the first, then lowercases the
        // result. A hypothetical entry AbcDef becomes wp_abc_def.
        val name = "wp_" + w.name.replace(Regex("(?<=.)([A-Z])"), "_$1").lowercase()
        return describe(ImageBitmap.imageResource(app.resources, app.resources.getIdentifier(name, "drawable", app.packageName)))
    }

    @Test
    fun backgroundFollowsTheSettingsChoice() {
        // In the default mode the background is only the theme gradient brush, with no bitmap
        // drawn.
        rule.setAppContent(store) { AeroBackground() }
        assertEquals(listOf(ReUseThemeTokens.backgroundGradient), rule.drawnBrushes())
        assertEquals(emptyList<String>(), rule.drawnBitmaps())
        // BackgroundPreference is shared global state. From here on every composition sees the
        // cutout mode.
        BackgroundPreference.applyMode(AppBackgroundMode.Cutout)
        for (w in AppWallpaper.entries) {
            BackgroundPreference.applyWallpaper(w)
            // The wallpaper change reaches the screen only after recomposition, so the drawn
            // output is read once the UI is idle.
            rule.waitForIdle()
            // The wallpaper's name is the failure message, so a mismatch says which entry broke.
            // In cutout mode the gradient brush must be gone.
            assertEquals(w.name, listOf(wallpaperBitmap(w)), rule.drawnBitmaps())
            assertEquals(emptyList<Any>(), rule.drawnBrushes())
        }
        // Every wallpaper resolves to a different image, so the loop could not pass by drawing one
        // picture for all of them.
        assertEquals(AppWallpaper.entries.size, AppWallpaper.entries.map(::wallpaperBitmap).toSet().size)
    }

    @Test
    fun listingCardShowsTitlePricePhotoOrPlaceholderAndTogglesTheFavourite() {
        // A freshly registered user is the seller; appending the username makes the titles unique
        // on the shared stub.
        val seller = registeredSession().user!!.username
        val photo = drawableBytes(R.drawable.wp_bird)
        // The listings list has no images: the card fetches the photo from the stub itself.
        val lampId = saveOnStub(seller, "Lamp$seller", extra = mapOf("imagesBase64" to listOf(base64(photo))))
        val chairId = saveOnStub(seller, "Chair$seller")
        // Only after this refresh does store.listing(id) return the two saved listings.
        runBlocking { store.refreshListingsFromServer() }
        val cards = listOf(store.listing(lampId)!!, store.listing(chairId)!!)
        rule.setAppContent(store) {
            Column {
                // isFavorite is read during composition and toggleFavorite changes the store, so
                // each click also changes what the card shows.
                cards.forEach { l -> ListingCard(l, isFavorite = store.isFavorite(l.id), onFavoriteClick = { store.toggleFavorite(l.id) }) }
            }
        }
        rule.onNodeWithText("Lamp$seller").assertExists()
        // Neither heart is white on the card's white circle.
        assertFalse(ColorFilter.tint(Color.White) in rule.drawnColorFilters())
        // Both listings use saveOnStub's default price, so the lamp card's price text appears on
        // both cards.
        rule.onAllNodesWithText(cards[0].priceDisplay).assertCountEquals(2)
        // The photo arrives asynchronously from the stub, so the test polls for up to 10 s.
        rule.waitUntil(10_000) { rule.drawnBitmaps().isNotEmpty() }
        // One photo: the chair has none and shows the placeholder.
        assertEquals(listOf(describe(photo)), rule.drawnBitmaps())
        // hasText("", substring = true) matches any node that has text, so its negation leaves the
        // textless clickables, the hearts. Index 0 is the first card, the lamp.
        val lampHeart = rule.onAllNodes(hasClickAction() and !hasText("", substring = true))[0]
        lampHeart.performClick()
        assertTrue(store.isFavorite(lampId))
        assertFalse(store.isFavorite(chairId))
        // A second click toggles the favourite back off.
        lampHeart.performClick()
        assertFalse(store.isFavorite(lampId))
    }

    @Test
    fun filterSheetSetsEveryFilterInTheStoreAndResetsThem() {
        val root = CategoryCatalog.roots[0]
        // A non-leaf middle node is chosen so that root, mid and leaf form a three-level path the
        // picker must walk down.
        val mid = root.children.first { !it.isLeaf }
        val leaf = mid.children.first()
        rule.setAppContent(store) { FilterSheet(store, onDismiss = {}) }
        rule.onNode(hasSetTextAction()).performTextReplacement("250")
        // Per the assertions below, the first toggle switches off home-country-only and the second
        // switches on refurbished-only. The order of toggles in the sheet therefore matters.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        rule.onNodeWithText(ListingSortOption.LowestPrice.displayLabel()).performScrollTo().performClick()
        rule.onNodeWithText("All categories").performScrollTo().performClick()
        listOf(root, mid, leaf).forEach { rule.onNodeWithText(CategoryL10n.nodeName(it)).performScrollTo().performClick() }
        rule.waitForIdle()
        assertEquals(250.0, store.maxPrice)
        assertFalse(store.searchHomeCountryOnly)
        assertTrue(store.onlyRefurbished)
        assertEquals(ListingSortOption.LowestPrice, store.sortOption)
        assertEquals(leaf.id, store.selectedCategoryId)
        rule.onNodeWithText(CategoryCatalog.displayPath(leaf.id)).assertExists()
        rule.onNodeWithText("Reset category").performScrollTo().performClick()
        assertNull(store.selectedCategoryId)
        // The category is selected again so that the general Reset is shown to clear it too.
        store.selectCategory(leaf.id)
        rule.onNodeWithText("Reset").performScrollTo().performClick()
        // Reset restores every default: no price limit, home country only, refurbished off, newest
        // first, no category.
        assertEquals(listOf(null, true, false, ListingSortOption.Newest, null),
            listOf(store.maxPrice, store.searchHomeCountryOnly, store.onlyRefurbished, store.sortOption, store.selectedCategoryId))
        // The price field must no longer show the earlier 250.
        rule.onNode(hasSetTextAction() and hasText("250")).assertDoesNotExist()
    }

    @Test
    fun photoCarouselPagesThroughSeveralPhotos() {
        val photos = listOf(R.drawable.wp_aurora, R.drawable.wp_bird, R.drawable.wp_wood).map(::drawableBytes)
        rule.setAppContent(store) { ListingPhotoCarousel(photos = photos, height = 200.dp, showIndicators = true) }
        fun assertPage(i: Int) {
            // The page indicators are the selectable nodes; the index of the selected one is the
            // current page.
            assertEquals(i, rule.onAllNodes(isSelectable()).fetchSemanticsNodes().indexOfFirst { it.config[SemanticsProperties.Selected] })
            // Neighbouring pages may be drawn as well, so the test checks membership rather than
            // equality.
            assertTrue(describe(photos[i]) in rule.drawnBitmaps())
        }
        assertPage(0)
        rule.onNode(hasScrollAction()).performTouchInput { swipeLeft() }
        assertPage(1)
        rule.onAllNodes(hasClickAction())[1].performClick() // right arrow
        assertPage(2)
        rule.onAllNodes(hasClickAction())[0].performClick() // left arrow
        assertPage(1)
    }

    // ---- the rules these jobs rest on

    @Test
    fun filterSheetPriceInputRules() {
        // Set before the sheet composes, to show the cap applies on opening.
        store.maxPrice = 5e9
        rule.setAppContent(store) { FilterSheet(store, onDismiss = {}) }
        rule.waitForIdle()
        // A stored price above the slider's top (1 bn) is capped when the sheet opens.
        assertEquals(1e9, store.maxPrice)
        val field = rule.onNode(hasSetTextAction())
        // Each row depends on the one before it. A comma counts as a decimal point and spaces are
        // ignored. Zero or empty clears the limit, and anything above 1e9 is capped. "abc" parses
        // to nothing and leaves the previous 1e9 in place.
        for ((typed, stored) in listOf("12,5" to 12.5, "1 000" to 1000.0, "0" to null, "" to null, "2000000000" to 1e9, "abc" to 1e9)) {
            field.performTextReplacement(typed)
            assertEquals(typed, stored, store.maxPrice)
        }
        // The slider is logarithmic: its middle is 10^4.5, its left end is no limit.
        val slider = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // Progress 500 is the slider's middle, so 10^4.5 ≈ 31622.78, stored rounded as 31623. The
        // same number then appears in the field and in the label.
        slider.performSemanticsAction(SemanticsActions.SetProgress) { it(500f) }
        assertEquals(31623.0, store.maxPrice)
        rule.onNode(hasSetTextAction() and hasText("31623")).assertExists()
        rule.onNodeWithText("Up to ${CurrencyCatalog.defaultCode()} 31623").assertExists()
        slider.performSemanticsAction(SemanticsActions.SetProgress) { it(0f) }
        assertNull(store.maxPrice)
    }

    @Test
    fun aquaButtonFormsAndSymbolNames() {
        // The enabled button adds 1 and the disabled one would add 10, so a total of 1 proves the
        // disabled click was ignored.
        var clicks = 0
        rule.setAppContent(store) {
            Column {
                AquaButton("Title form", small = true) { clicks++ }
                AquaButton(text = "Text form", compact = true, symbol = "tag", enabled = false, onClick = { clicks += 10 })
            }
        }
        rule.onNodeWithText("Title form").performClick()
        rule.onNodeWithText("Text form").performClick()
        assertEquals(1, clicks)
        // Lookup trims the name and ignores case. An unknown name or null falls back to the
        // Category icon.
        assertEquals(Icons.Filled.Home, sfSymbolImageVector(" House.Fill "))
        assertEquals(Icons.Filled.Category, sfSymbolImageVector("no.such.symbol"))
        assertEquals(Icons.Filled.Category, sfSymbolImageVector(null))
    }
}
