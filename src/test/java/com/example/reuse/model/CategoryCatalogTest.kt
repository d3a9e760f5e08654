/*
 * Checks CategoryCatalog's tree lookups and the localized names CategoryL10n gives its nodes. The
 * lookup test pins ids, ancestor paths and descendant sets, including what unknown ids return. The
 * naming tests depend on LocalizationStore's global language, so displayPath output follows
 * whichever language was applied last. allNodes flattens the whole catalog so that the uniqueness
 * and per-language checks reach every depth.
 */
package com.example.reuse.model

import com.example.reuse.l10n.AppLanguage
import com.example.reuse.l10n.CategoryL10n
import com.example.reuse.l10n.LocalizationStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Category lookup (CategoryCatalog) and localized names (CategoryL10n). */
@RunWith(RobolectricTestRunner::class)
class CategoryCatalogTest {
    /**
     * Pre-order flattening: each node comes before its children, recursing from the roots down
     * through every level.
     */
    private fun allNodes(nodes: List<CategoryNode> = CategoryCatalog.roots): List<CategoryNode> =
        nodes.flatMap { listOf(it) + allNodes(it.children) }

    @Test
    fun lookupPathAndDescendants() {
        assertEquals("Mieten", CategoryCatalog.node("immobilien.garage.2")?.name)
        assertNull(CategoryCatalog.node(""))
        assertNull(CategoryCatalog.node("immobilien.nope"))
        // path lists the ancestors root first and ends at the node itself; an unknown id gives an
        // empty list, not a partial path.
        assertEquals(
            listOf("immobilien", "immobilien.garage", "immobilien.garage.2"),
            CategoryCatalog.path("immobilien.garage.2").map { it.id }
        )
        assertTrue(CategoryCatalog.path("immobilien.nope").isEmpty())
        // descendantIds starts with the node itself, then its descendants in tree order. A leaf
        // gives a set of one, and an unknown id gives an empty set.
        assertEquals(
            listOf("immobilien.garage", "immobilien.garage.1", "immobilien.garage.2"),
            CategoryCatalog.descendantIds("immobilien.garage").toList()
        )
        val all = CategoryCatalog.descendantIds("immobilien")
        assertEquals(18, all.size)
        assertEquals("immobilien", all.first())
        assertEquals(setOf("immobilien.wg"), CategoryCatalog.descendantIds("immobilien.wg"))
        assertTrue(CategoryCatalog.descendantIds("nope").isEmpty())
        // Ids are unique, or lookups by id would hit the wrong node.
        assertEquals(allNodes().size, allNodes().map { it.id }.toSet().size)
    }

    @Test
    fun namesFollowTheLanguage() {
        // German is expected until applyLanguage is called. An unknown id falls back to the
        // "please choose" label instead of a path.
        assertEquals("Immobilien / Garage & Lagerraum / Mieten", CategoryCatalog.displayPath("immobilien.garage.2"))
        assertEquals("Keine — bitte wählen", CategoryCatalog.displayPath("immobilien.nope"))
        LocalizationStore.applyLanguage(AppLanguage.En)
        assertEquals("Real estate / Garage & storage / Rent", CategoryCatalog.displayPath("immobilien.garage.2"))
        // An empty id gets the same fallback label as an unknown one.
        assertEquals("None — please choose", CategoryCatalog.displayPath(""))
        LocalizationStore.applyLanguage(AppLanguage.Es)
        assertEquals("Inmuebles", CategoryL10n.nodeName(CategoryCatalog.node("immobilien")!!))
    }

    @Test
    fun everyCategoryHasANameInEveryLanguage() {
        for (lang in AppLanguage.entries) {
            // Every node needs a non-empty "cat.<id>" entry in every language table. The language
            // is used as the assertion message, so a failure names the incomplete table.
            val table = CategoryL10n.strings[lang]!!
            val missing = allNodes().filter { table["cat.${it.id}"].isNullOrEmpty() }.map { it.id }
            assertEquals("$lang", emptyList<String>(), missing)
        }
        // German labels are the catalog's own names.
        assertEquals(emptyList<String>(), allNodes().filter { CategoryL10n.nodeName(it) != it.name }.map { it.id })
    }
}
