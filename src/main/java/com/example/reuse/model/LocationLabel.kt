/*
 * Joins the trimmed, non-empty country, region and city into one label separated by " · ", and
 * returns "—" when all three are empty.
 */
package com.example.reuse.model

object LocationLabel {
    fun format(country: String, region: String = "", city: String = ""): String {
        val parts = mutableListOf<String>()
        val c = country.trim()
        val r = region.trim()
        val t = city.trim()
        if (c.isNotEmpty()) parts += c
        if (r.isNotEmpty()) parts += r
        if (t.isNotEmpty()) parts += t
        if (parts.isEmpty()) return "—"
        return parts.joinToString(" · ")
    }
}
