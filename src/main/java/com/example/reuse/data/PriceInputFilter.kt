/*
 * Keeps only digits and the first comma from price text. isValidOffer accepts trimmed input only
 * if filtering changes nothing and a digit remains, so "12,5" passes while "1.5" and "," fail.
 */
package com.example.reuse.data

object PriceInputFilter {
    fun filter(raw: String): String {
        var sawDecimal = false
        return buildString {
            raw.forEach { ch ->
                when {
                    ch in '0'..'9' -> append(ch)
                    ch == ',' && !sawDecimal -> {
                        sawDecimal = true
                        append(',')
                    }
                }
            }
        }
    }

    fun isValidOffer(text: String): Boolean {
        val cleaned = filter(text.trim())
        return cleaned.isNotEmpty() && cleaned.any { it.isDigit() } && cleaned == text.trim()
    }
}
