/*
 * Builds a list of currency options once, from the JVM's locales plus a fixed code list, with
 * names shown in Swiss German, and orders that list for a country. A country is turned into a
 * currency by checking a fixed map first, then the platform locales, then the default locale.
 * sorted puts that currency first, then a shortlist chosen by region, then all other codes
 * alphabetically. defaultCode and sortedForCurrentLocale both build on currencyCode and sorted.
 */
package com.example.reuse.model

import java.util.Currency
import java.util.Locale
import kotlin.random.Random

object CurrencyCatalog {

    /**
     * These codes are added after the ones found in locales, so they appear even when no installed
     * locale yields them.
     */
    private val extraCodes = listOf(
        "CHF", "EUR", "GBP", "USD", "CAD", "SEK", "NOK", "DKK", "PLN", "CZK",
        "HUF", "RON", "BGN", "HRK", "ISK", "TRY", "UAH", "RSD", "ALL", "MKD",
        "BAM", "MDL", "GEL", "AMD", "AZN", "BYN",
        "AUD", "NZD", "JPY", "CNY", "HKD", "SGD", "KRW", "INR", "BRL", "MXN",
        "ARS", "CLP", "COP", "ZAR", "AED", "SAR"
    )

    val all: List<CurrencyOption> by lazy {
        // The set keeps the order in which codes were first added and ignores repeats, since many
        // locales share one currency.
        val codes = LinkedHashSet<String>()
        Locale.getAvailableLocales().forEach { l ->
            try {
                // This throws for locales that have no supported country, such as language-only
                // ones, and those locales are skipped.
                val c = Currency.getInstance(l)
                codes.add(c.currencyCode)
            } catch (_: Exception) {}
        }
        extraCodes.forEach { codes.add(it) }

        val nameLocale = Locale("de", "CH")
        // Codes the platform cannot resolve are dropped here instead of failing the whole list.
        codes.mapNotNull { code ->
            try {
                val c = Currency.getInstance(code)
                CurrencyOption(code, c.getDisplayName(nameLocale))
            } catch (_: Exception) {
                null
            }
        }
    }

    private val countryCurrencyMap = mapOf(
        "CH" to "CHF", "LI" to "CHF",
        "DE" to "EUR", "AT" to "EUR", "FR" to "EUR", "IT" to "EUR", "ES" to "EUR",
        "NL" to "EUR", "BE" to "EUR", "PT" to "EUR", "FI" to "EUR", "IE" to "EUR",
        "LU" to "EUR", "SK" to "EUR", "SI" to "EUR", "EE" to "EUR", "LV" to "EUR",
        "LT" to "EUR", "MT" to "EUR", "CY" to "EUR", "GR" to "EUR", "HR" to "EUR",
        "AD" to "EUR", "MC" to "EUR", "SM" to "EUR", "VA" to "EUR", "ME" to "EUR",
        "GB" to "GBP", "UK" to "GBP", "IM" to "GBP", "JE" to "GBP", "GG" to "GBP",
        "SE" to "SEK",
        "NO" to "NOK",
        "DK" to "DKK",
        "IS" to "ISK",
        "PL" to "PLN",
        "CZ" to "CZK",
        "HU" to "HUF",
        "RO" to "RON",
        "BG" to "BGN",
        "UA" to "UAH",
        "TR" to "TRY",
        "RS" to "RSD",
        "AL" to "ALL",
        "MK" to "MKD",
        "BA" to "BAM",
        "MD" to "MDL",
        "GE" to "GEL",
        "AM" to "AMD",
        "AZ" to "AZN",
        "BY" to "BYN",
        "RU" to "RUB",
        "US" to "USD", "PR" to "USD", "VI" to "USD", "GU" to "USD", "AS" to "USD",
        "CA" to "CAD",
        "MX" to "MXN",
        "BR" to "BRL",
        "AR" to "ARS",
        "CL" to "CLP",
        "CO" to "COP",
        "PE" to "PEN",
        "UY" to "UYU",
        "JP" to "JPY",
        "CN" to "CNY",
        "HK" to "HKD",
        "TW" to "TWD",
        "KR" to "KRW",
        "IN" to "INR",
        "SG" to "SGD",
        "TH" to "THB",
        "ID" to "IDR",
        "MY" to "MYR",
        "PH" to "PHP",
        "VN" to "VND",
        "AU" to "AUD",
        "NZ" to "NZD",
        "ZA" to "ZAR",
        "EG" to "EGP",
        "NG" to "NGN",
        "KE" to "KES",
        "AE" to "AED",
        "SA" to "SAR",
        "IL" to "ILS",
        "QA" to "QAR",
        "KW" to "KWD"
    )

    /** ISO-Code für ein Land (ISO 3166-1 alpha-2). */
    fun currencyCode(forCountry: String): String {
        val c = forCountry.uppercase(Locale.ROOT)
        // The fixed map wins over locale data, so "li" becomes "LI" and returns CHF without
        // scanning any locales.
        countryCurrencyMap[c]?.let { return it }
        // Only the first locale whose country matches is tried, and if it throws, no other locale
        // is tried.
        Locale.getAvailableLocales().firstOrNull { it.country.equals(c, ignoreCase = true) }?.let { loc ->
            try {
                return Currency.getInstance(loc).currencyCode
            } catch (_: Exception) {}
        }
        // An unknown country gets the default locale's currency, and USD only if that also fails.
        return try {
            Currency.getInstance(Locale.getDefault()).currencyCode
        } catch (_: Exception) {
            "USD"
        }
    }

    fun sorted(forCountry: String?): List<CurrencyOption> {
        // The region falls back from the argument to the default locale's country and then to CH,
        // and an empty string counts as missing.
        val region = forCountry?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }
            ?: Locale.getDefault().country.takeIf { it.isNotEmpty() }
            ?: "CH"

        val userDefaultCode = currencyCode(region)

        val priority = when (region) {
            "CH", "LI" -> mutableListOf("CHF", "EUR", "USD", "GBP", "CAD")
            "DE", "AT", "FR", "IT", "ES", "NL", "BE", "PT", "FI", "IE", "LU", "SK", "SI", "EE", "LV", "LT", "MT", "CY", "GR", "HR", "AD", "MC", "SM", "VA", "ME" ->
                mutableListOf("EUR", "CHF", "USD", "GBP", "CAD")
            "US", "PR", "VI", "GU" -> mutableListOf("USD", "CAD", "EUR", "GBP", "CHF")
            "GB", "UK" -> mutableListOf("GBP", "EUR", "USD", "CHF", "CAD")
            "CA" -> mutableListOf("CAD", "USD", "EUR", "GBP", "CHF")
            else -> mutableListOf(userDefaultCode, "EUR", "USD", "CHF", "GBP", "CAD")
        }
        // After this step the region's own currency is at index 0, whether or not the branch
        // listed it.
        if (!priority.contains(userDefaultCode)) {
            priority.add(0, userDefaultCode)
        } else if (priority.firstOrNull() != userDefaultCode) {
            priority.removeAll { it == userDefaultCode }
            priority.add(0, userDefaultCode)
        }
        // For an unknown region that resolves to EUR, the else branch yields EUR, EUR, USD, CHF,
        // GBP, CAD, and distinct cuts this to five entries.
        val uniquePriority = priority.distinct()
        // Currencies on the shortlist sort by their position in it. All others share Int.MAX_VALUE
        // and so fall back to alphabetical order by code.
        return all.sortedWith(compareBy(
            { val i = uniquePriority.indexOf(it.code); if (i < 0) Int.MAX_VALUE else i },
            { it.code }
        ))
    }

    fun sortedForCurrentLocale(): List<CurrencyOption> {
        val c = Locale.getDefault().country
        // An empty country becomes null, so sorted applies its own fallback chain, which ends at
        // CH.
        return sorted(if (c.isNullOrEmpty()) null else c)
    }

    fun defaultCode(forCountry: String? = null): String {
        if (forCountry != null) {
            return currencyCode(forCountry)
        }
        // Without a country, this returns the head of the sorted list, which is the region's
        // currency when all contains it. The try runs only if all is empty.
        return sortedForCurrentLocale().firstOrNull()?.code ?: try {
            Currency.getInstance(Locale.getDefault()).currencyCode
        } catch (_: Exception) {
            "CHF"
        }
    }

    fun generateASIN(): String {
        val letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        // The result is always 12 characters: the prefix RU followed by ten random picks, each
        // made independently from the letters string.
        return "RU" + (0..9).map { letters.random(Random.Default) }.joinToString("")
    }
}
