/*
 * Pairs a currency code with its display name, and derives id and label from them.
 */
package com.example.reuse.model

data class CurrencyOption(val code: String, val name: String) {
    val id: String get() = code
    val label: String get() = "$code – $name"
}
