package com.example.reuse.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The offer field of the listing screen: filtered on each keystroke, then checked and parsed. */
class PriceInputFilterTest {
    @Test
    fun keepsDigitsAndTheFirstSeparatorAsComma() {
        assertEquals("12,503", PriceInputFilter.filter("12.5a0,3 €"))
        // Dots and commas are not told apart, so a thousands dot becomes the decimal comma and the
        // later comma is dropped.
        assertEquals("1,23456", PriceInputFilter.filter("1.234,56"))
        assertEquals("", PriceInputFilter.filter("abc"))
    }

    @Test
    fun offerMustBeAPositiveNumber() {
        assertTrue(PriceInputFilter.isValidOffer(" 0,50 "))
        assertTrue(PriceInputFilter.isValidOffer("7"))
        for (bad in listOf("", " ", ",", "0", "0,0", "abc")) assertFalse(bad, PriceInputFilter.isValidOffer(bad))
        assertEquals(7.5, PriceInputFilter.toDouble("CHF 7.50")!!, 0.0)
        assertEquals(12.0, PriceInputFilter.toDouble("12,")!!, 0.0)
        assertNull(PriceInputFilter.toDouble("0,00"))
        assertNull(PriceInputFilter.toDouble("gratis"))
    }
}
