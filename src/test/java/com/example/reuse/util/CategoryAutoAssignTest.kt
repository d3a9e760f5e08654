/*
 * Checks the category id that CategoryAutoAssign.bestCategoryId picks for a draft's text, for both
 * keyword rules and fuzzy scoring. It also confirms that every expected id is a real node in
 * CategoryCatalog, so a renamed catalog entry fails here even when the matcher still returns the
 * old id.
 */
package com.example.reuse.util

import com.example.reuse.model.CategoryCatalog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The category the sell screen picks from a draft's title and description. */
@RunWith(RobolectricTestRunner::class)
class CategoryAutoAssignTest {
    /**
     * Each pair is a text and its expected id. The text doubles as the assertion message, so a
     * failing case names its input. A null id means no category may be picked, and then no catalog
     * lookup is made.
     */
    private fun assign(vararg cases: Pair<String, String?>) {
        for ((text, id) in cases) {
            assertEquals(text, id, CategoryAutoAssign.bestCategoryId(text))
            if (id != null) assertNotNull(text, CategoryCatalog.node(id))
        }
    }

    @Test
    fun keywordRules() {
        // Very short input gives no category, with or without padding, while similar hardware
        // terms must land on distinct leaves.
        assign(
            "x" to null, " Ä " to null,
            "Flug nach Málaga" to "freizeit.reise-event",
            "Laptop mit SSD" to "elektronik.notebooks",
            "Portátil HP" to "elektronik.notebooks",
            "Gaming PC mit RTX 4070" to "elektronik.pcs",
            "Grafikkarte RTX 3080" to "elektronik.pc-zubehoer.4",
            "PC mit SSD und Monitor" to "elektronik.pc-zubehoer.2",
            "Maus und Tastatur" to "elektronik.pc-zubehoer.14",
            "HDMI Kabel" to "elektronik.pc-zubehoer.5",
            "Desktop graphics upgrade" to "elektronik.pc-zubehoer",
            "Arbeitsspeicher 16 GB" to "elektronik.pc-zubehoer.12",
        )
    }

    @Test
    fun fuzzyScoringNeedsMoreThanOneWeakHit() {
        assign(
            "Golden Retriever Welpe" to "haustiere.hunde.12",
            "Samsung Handy" to "elektronik.handy.6",
            "buch" to null,
            "Trockner" to null,
            "Waschmaschine Bosch" to null,
        )
    }
}
