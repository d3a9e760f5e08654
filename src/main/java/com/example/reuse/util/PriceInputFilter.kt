/*
 * Cleans typed price text down to digits with at most one comma, then checks it or converts it as
 * a positive number.
 */
package com.example.reuse.util

/**
 * Digits plus one comma as decimal separator.
 * Keeps every digit you type (grouping is not used while editing).
 */
object PriceInputFilter {
    fun filter(raw: String): String {
        val sb = StringBuilder()
        var hasDecimalSeparator = false
        for (c in raw) {
            when {
                c.isDigit() -> sb.append(c)
                (c == ',' || c == '.') && !hasDecimalSeparator -> {
                    hasDecimalSeparator = true
                    sb.append(',')
                }
            }
        }
        return sb.toString()
    }

    fun isValidOffer(text: String): Boolean {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return false
        // The comma becomes a dot for parsing, so "5," gives 5.0 and ",5" gives 0.5; zero and
        // unparsable text fail.
        val value = trimmed.replace(',', '.').toDoubleOrNull() ?: return false
        return value > 0
    }

    fun toDouble(text: String): Double? {
        val filtered = filter(text)
        if (!isValidOffer(filtered)) return null
        return filtered.replace(',', '.').toDoubleOrNull()
    }
}
