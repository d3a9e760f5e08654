/*
 * Pins how AuthService.parseRemoteListing turns one server listing object into a Listing. It
 * covers which fields are kept or trimmed and how missing languages are filled from the others. It
 * also covers the defaults used for absent or invalid fields and when the whole entry is rejected
 * with null. Each test builds the JSON by hand around the same random UUID id.
 */
package com.example.reuse.network

import com.example.reuse.model.ListingCondition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AuthService.parseRemoteListing: a server listing's JSON as fetchListings turns it into a Listing. */
@RunWith(RobolectricTestRunner::class)
class ParseRemoteListingTest {
    private val id = UUID.randomUUID()

    @Test
    fun fullListingKeepsEveryField() {
        val listing = AuthService.parseRemoteListing(
            JSONObject()
                .put("id", "$id").put("title", "Rad").put("titleEn", " Bike ").put("price", "12.5")
                .put("currency", "CHF").put("categoryId", "auto-rad-boot").put("condition", "Refurbished")
                .put("description", "blau").put("descriptionEs", "azul").put("country", "Switzerland")
                .put("sellerUsername", "anna").put("seller", "ignored").put("asin", " B0RAD ")
                .put("isNegotiable", false).put("shippingAvailable", true).put("sourceLanguage", "en")
                .put("imagesBase64", JSONArray(listOf("", "aW1n", "aW1nMg=="))).put("imageBase64", "b2xk")
                .put("savedAt", "2024-03-01 10:00:00")
        )!!
        assertEquals(id, listing.id)
        // A price sent as the string "12.5" still parses to the number 12.5.
        assertEquals(12.5, listing.price, 0.0)
        assertEquals("CHF", listing.currency)
        // The condition "Refurbished" also sets isRefurbished.
        assertEquals(ListingCondition.Refurbished, listing.condition)
        assertTrue(listing.isRefurbished)
        // location joins sellerUsername and country with " · ". sellerUsername wins over seller,
        // which is used only when sellerUsername is absent.
        assertEquals("anna · Switzerland", listing.location)
        assertEquals("anna", listing.sellerUsername)
        // asin and titleEn lose their surrounding spaces.
        assertEquals("B0RAD", listing.asin)
        assertFalse(listing.isNegotiable)
        assertTrue(listing.shippingAvailable)
        // imageSymbol is derived from categoryId, here auto-rad-boot to car.fill.
        assertEquals("car.fill", listing.imageSymbol)
        // Only titleEn and descriptionEs were given. The missing Spanish title and English
        // description are therefore filled from the German ones.
        assertEquals(listOf("Rad", "Bike", "Rad"), listOf(listing.titleDe, listing.titleEn, listing.titleEs))
        assertEquals(listOf("blau", "blau", "azul"), listOf(listing.descriptionDe, listing.descriptionEn, listing.descriptionEs))
        assertEquals("en", listing.sourceLanguage)
        // The array wins over the single image; empty entries are dropped.
        assertEquals(listOf("aW1n", "aW1nMg=="), listing.imagesBase64)
        // imageBase64 becomes the first non-empty array entry, replacing the separate imageBase64
        // field.
        assertEquals("aW1n", listing.imageBase64)
        assertTrue(listing.hasImage)
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        assertEquals(fmt.parse("2024-03-01 10:00:00"), listing.createdAt)
        // createdAt is savedAt parsed as yyyy-MM-dd HH:mm:ss, and endsAt falls 30 days later.
        assertEquals(fmt.parse("2024-03-31 10:00:00"), listing.endsAt)
    }

    @Test
    fun missingFieldsGetDefaults() {
        val listing = AuthService.parseRemoteListing(
            JSONObject().put("id", "$id").put("price", 7).put("condition", "kaputt").put("seller", "bob")
                .put("imageMime", "image/jpeg")
        )!!
        // An absent title and description get placeholders, and the integer price 7 becomes 7.0.
        assertEquals("Anzeige", listing.title)
        assertEquals("\u2014", listing.description)
        assertEquals(7.0, listing.price, 0.0)
        // Other defaults are EUR as currency, elektronik as category, Other as country, UNKNOWN as
        // asin and de as source language.
        assertEquals("EUR", listing.currency)
        assertEquals("elektronik", listing.categoryId)
        // An unknown condition string falls back to Gut instead of failing the parse.
        assertEquals(ListingCondition.Gut, listing.condition)
        assertFalse(listing.isRefurbished)
        assertEquals("Other", listing.country)
        assertEquals("bob", listing.sellerUsername)
        assertEquals("UNKNOWN", listing.asin)
        // isNegotiable defaults to true and shippingAvailable to false.
        assertTrue(listing.isNegotiable)
        assertFalse(listing.shippingAvailable)
        assertEquals("de", listing.sourceLanguage)
        // No image data in the feed, but the server says one exists (fetched later by id).
        assertTrue(listing.imagesBase64.isEmpty())
        assertTrue(listing.hasImage)
        // With neither seller nor country, location is just the default country.
        assertEquals("Other", AuthService.parseRemoteListing(JSONObject().put("id", "$id"))!!.location)
        // An explicit hasImage false wins even when imageBase64 carries data.
        assertFalse(AuthService.parseRemoteListing(JSONObject().put("id", "$id").put("hasImage", false).put("imageBase64", "aW1n"))!!.hasImage)
    }

    @Test
    fun listingWithoutValidIdIsSkipped() {
        // A missing id or one that is not a UUID returns null, so the entry is dropped.
        assertNull(AuthService.parseRemoteListing(JSONObject().put("title", "x")))
        assertNull(AuthService.parseRemoteListing(JSONObject().put("id", "not-a-uuid").put("title", "x")))
    }
}
