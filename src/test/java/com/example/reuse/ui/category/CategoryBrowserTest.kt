/*
 * Exercises the two category UIs, CategoryListScreen and CategoryPickerFlow, inside the app
 * content with a real MarketplaceStore. browse and pick wire each screen the way its callers do.
 * Their effects are recorded in store.selectedCategoryId, picked and pickerOpen. tap finds a node
 * by its localized name, so the tests follow the current language. The nodes used are the
 * catalog's first root, its first non-leaf child, and that child's first child.
 */
package com.example.reuse.ui.category

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.reuse.data.MarketplaceStore
import com.example.reuse.l10n.CategoryL10n
import com.example.reuse.model.CategoryCatalog
import com.example.reuse.model.CategoryNode
import com.example.reuse.data.app
import com.example.reuse.ui.components.setAppContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CategoryBrowserTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Lazy, so the store is created on first use inside a test rather than when the class is
     * constructed.
     */
    private val store by lazy { MarketplaceStore(app) }
    private val root = CategoryCatalog.roots[0]
    /**
     * mid must be an inner node, so that tapping it opens a deeper level.
     */
    private val mid = root.children.first { !it.isLeaf }
    private val leaf = mid.children.first()
    private var picked: String? = null
    /**
     * Compose state, so setting it false in a callback removes the picker from the composition.
     */
    private var pickerOpen by mutableStateOf(true)

    /**
     * Scrolls first, because the node may sit below the visible part of the list.
     */
    private fun tap(node: CategoryNode) = rule.onNodeWithText(CategoryL10n.nodeName(node)).performScrollTo().performClick()

    /** The browser as SearchScreen's routes drive it: a child is selected, and opened unless a leaf. */
    private fun browse() = rule.setAppContent(store) {
        var parent by remember { mutableStateOf(root) }
        CategoryListScreen(
            parent = parent,
            onBack = {},
            onOpenChild = { store.selectCategory(it.id); if (!it.isLeaf) parent = it },
            onSelectAll = { store.selectCategory(parent.id) },
        )
    }

    /** The picker as FilterSheet and SellScreen call it: the caller closes it on a pick. */
    private fun pick() = rule.setAppContent(store) {
        // The picker is composed only while pickerOpen is true, so both callbacks close it.
        if (pickerOpen) CategoryPickerFlow("", onSelect = { picked = it; pickerOpen = false }, onDismiss = { pickerOpen = false })
    }

    @Test
    fun categoryBrowserDrillsFromARootToALeafAndSelectsIt() {
        browse()
        tap(mid)
        assertEquals(mid.id, store.selectedCategoryId)
        // After mid is tapped, the list shows mid's children, so leaf is reachable.
        tap(leaf)
        assertEquals(leaf.id, store.selectedCategoryId)
    }

    @Test
    fun categoryPickerHandsTheChosenIdToItsCallerAndCloses() {
        pick()
        // Tapping root and mid only opens them; tapping the leaf picks it at once.
        listOf(root, mid, leaf).forEach(::tap)
        assertEquals(leaf.id, picked)
        // The leaf's name is gone, which shows the picker left the composition after the pick.
        rule.onNodeWithText(CategoryL10n.nodeName(leaf)).assertDoesNotExist()
    }

    @Test
    fun dismissingThePickerPicksNothing() {
        pick()
        tap(root)
        // Back returns from the root's children to the top level, where Cancel dismisses through
        // onDismiss and picked stays null.
        rule.onNodeWithText("Back").performClick()
        rule.onNodeWithText("Cancel").performClick()
        rule.waitForIdle()
        assertNull(picked)
        assertEquals(false, pickerOpen)
    }

    // ---- the rules these jobs rest on

    @Test
    fun pickerSelectsAnInnerNodeOnlyThroughItsSelectThisRow() {
        pick()
        // At the root level there is no "This category" row; an opened root offers itself.
        rule.onNodeWithText("This category:", substring = true).assertDoesNotExist()
        tap(root)
        // The This category row is the only way to pick an inner node, since tapping one just
        // opens it.
        rule.onNodeWithText("This category: ${CategoryL10n.nodeName(root)}").performClick()
        assertEquals(root.id, picked)
    }

    @Test
    fun browserSelectsTheWholeParentAndClearsTheFilter() {
        browse()
        // Clear filter appears only while a category is selected.
        rule.onNodeWithText("Clear filter").assertDoesNotExist()
        // The All in row selects the parent currently shown, here the root.
        rule.onNodeWithText("All in \"${CategoryL10n.nodeName(root)}\"").performClick()
        assertEquals(root.id, store.selectedCategoryId)
        rule.onNodeWithText("Clear filter").performClick()
        assertNull(store.selectedCategoryId)
        rule.onNodeWithText("Clear filter").assertDoesNotExist()
    }
}
