/*
 * Normalises free-form country labels to canonical folder names and converts between those names
 * and two-letter country codes, with currency lookup delegated to CurrencyCatalog. resolve is the
 * shared entry point: isoCode builds on it, and currencyCode builds on isoCode. Lookups go through
 * fixed tables first and fall back to the platform's Locale data only when the tables have no
 * match. Everything is read-only, so calls can happen in any order.
 */
package com.example.reuse.model

import java.util.Locale

/**
 * Maps user labels ("deutschland", "Germany", "DE") to the canonical folder segment
 * and ISO-3166-1 code, and vice versa.
 */
object CountryFolderMap {

    /**
     * Keys are all lowercase because resolve lowercases its input before the lookup. For example,
     * " DE " trims to "DE", lowercases to "de" and resolves to "Germany". "other" maps to "Other",
     * which has no entry in folderToIso.
     */
    private val aliases = mapOf(
        "deutschland" to "Germany",
        "germany" to "Germany",
        "de" to "Germany",
        "schweiz" to "Switzerland",
        "switzerland" to "Switzerland",
        "ch" to "Switzerland",
        "österreich" to "Austria",
        "oesterreich" to "Austria",
        "austria" to "Austria",
        "at" to "Austria",
        "frankreich" to "France",
        "france" to "France",
        "fr" to "France",
        "usa" to "United States",
        "united states" to "United States",
        "us" to "United States",
        "vereinigtes königreich" to "United Kingdom",
        "united kingdom" to "United Kingdom",
        "uk" to "United Kingdom",
        "gb" to "United Kingdom",
        "kanada" to "Canada",
        "canada" to "Canada",
        "ca" to "Canada",
        "italien" to "Italy",
        "italy" to "Italy",
        "it" to "Italy",
        "spanien" to "Spain",
        "spain" to "Spain",
        "es" to "Spain",
        "niederlande" to "Netherlands",
        "netherlands" to "Netherlands",
        "nl" to "Netherlands",
        "polen" to "Poland",
        "poland" to "Poland",
        "pl" to "Poland",
        "belgien" to "Belgium",
        "belgium" to "Belgium",
        "be" to "Belgium",
        "portugal" to "Portugal",
        "pt" to "Portugal",
        "irland" to "Ireland",
        "ireland" to "Ireland",
        "ie" to "Ireland",
        "schweden" to "Sweden",
        "sweden" to "Sweden",
        "se" to "Sweden",
        "norwegen" to "Norway",
        "norway" to "Norway",
        "no" to "Norway",
        "dänemark" to "Denmark",
        "daenemark" to "Denmark",
        "denmark" to "Denmark",
        "dk" to "Denmark",
        "japan" to "Japan",
        "jp" to "Japan",
        "australien" to "Australia",
        "australia" to "Australia",
        "au" to "Australia",
        "neuseeland" to "New Zealand",
        "new zealand" to "New Zealand",
        "nz" to "New Zealand",
        "mexiko" to "Mexico",
        "mexico" to "Mexico",
        "mx" to "Mexico",
        "brasilien" to "Brazil",
        "brazil" to "Brazil",
        "br" to "Brazil",
        "indien" to "India",
        "india" to "India",
        "in" to "India",
        "china" to "China",
        "cn" to "China",
        "südkorea" to "South Korea",
        "south korea" to "South Korea",
        "korea" to "South Korea",
        "kr" to "South Korea",
        "türkei" to "Turkey",
        "tuerkei" to "Turkey",
        "turkey" to "Turkey",
        "tr" to "Turkey",
        "other" to "Other"
    )

    /**
     * Lookups here are case-sensitive. Some names, such as Finland or Greece, have no alias, so
     * "finland" only reaches a code through the Locale fallback in isoCode.
     */
    private val folderToIso = mapOf(
        "Germany" to "DE",
        "Switzerland" to "CH",
        "Austria" to "AT",
        "France" to "FR",
        "United States" to "US",
        "United Kingdom" to "GB",
        "Canada" to "CA",
        "Italy" to "IT",
        "Spain" to "ES",
        "Netherlands" to "NL",
        "Poland" to "PL",
        "Belgium" to "BE",
        "Portugal" to "PT",
        "Ireland" to "IE",
        "Sweden" to "SE",
        "Norway" to "NO",
        "Denmark" to "DK",
        "Finland" to "FI",
        "Greece" to "GR",
        "Czech Republic" to "CZ",
        "Czechia" to "CZ",
        "Hungary" to "HU",
        "Romania" to "RO",
        "Japan" to "JP",
        "Australia" to "AU",
        "New Zealand" to "NZ",
        "Mexico" to "MX",
        "Brazil" to "BR",
        "India" to "IN",
        "China" to "CN",
        "South Korea" to "KR",
        "Turkey" to "TR",
        "Liechtenstein" to "LI",
        "Luxembourg" to "LU"
    )

    /**
     * associate keeps the last pair for a repeated key, so "CZ" maps back to "Czechia" rather than
     * "Czech Republic".
     */
    private val isoToFolder: Map<String, String> =
        folderToIso.entries.associate { (folder, iso) -> iso to folder }

    /** Resolves a raw country label (alias, ISO code, or folder name) to a canonical folder name. */
    fun resolve(input: String): String {
        val trimmed = input.trim()
        // Blank or whitespace-only input yields an empty string instead of being looked up.
        if (trimmed.isEmpty()) return trimmed
        val lower = trimmed.lowercase(Locale.ROOT)
        aliases[lower]?.let { return it }
        // This line and the next give the same result: unknown labels come back trimmed but with
        // their case unchanged.
        if (folderToIso.containsKey(trimmed)) return trimmed
        return trimmed
    }

    /** Resolves a raw country label to an ISO-3166-1 alpha-2 code, or null if unknown. */
    fun isoCode(folderOrAlias: String): String? {
        val resolved = resolve(folderOrAlias)
        folderToIso[resolved]?.let { return it }
        // Any two-character result is treated as a code and uppercased without checking it against
        // a known list, so "xx" becomes "XX".
        if (resolved.length == 2) return resolved.uppercase(Locale.ROOT)
        // Last resort: ask the platform's locale table.
        val match = Locale.getAvailableLocales().firstOrNull { locale ->
            locale.country.isNotEmpty() &&
                (locale.getDisplayCountry(Locale.ENGLISH).equals(resolved, ignoreCase = true) ||
                    locale.getDisplayCountry(Locale.GERMAN).equals(resolved, ignoreCase = true) ||
                    locale.getDisplayCountry(Locale.getDefault()).equals(resolved, ignoreCase = true))
        }
        return match?.country?.uppercase(Locale.ROOT)
    }

    /** Folder name for a given ISO code (falls back to platform display name). */
    fun folderName(isoCountryCode: String): String {
        val iso = isoCountryCode.uppercase(Locale.ROOT)
        isoToFolder[iso]?.let { return it }
        // Catches codes missing from isoToFolder that still have an alias. For example, "uk"
        // resolves to "United Kingdom", because only "GB" is in the table.
        aliases[iso.lowercase(Locale.ROOT)]?.let { return it }
        // An empty display name, or any exception from Locale, falls back to returning the
        // uppercased input.
        return try {
            val locale = Locale("", iso)
            val name = locale.getDisplayCountry(Locale.ENGLISH)
            if (name.isEmpty()) iso else name
        } catch (e: Exception) {
            iso
        }
    }

    /** ISO-4217 currency code for a folder or country label (catalog default when unknown). */
    fun currencyCode(folderOrAlias: String): String {
        // Labels that can't be turned into a code skip the per-country lookup and use the catalog
        // default.
        val iso = isoCode(folderOrAlias) ?: return CurrencyCatalog.defaultCode()
        return CurrencyCatalog.currencyCode(iso)
    }
}
