/*
 * Checks NetworkBudget, which encodes request bodies as UTF-8 JSON and holds both uploads and
 * downloads to maxBytes, throwing LimitError subtypes with German messages. limitError captures
 * the thrown error so its type and message can be asserted. The last test shows that AuthService
 * applies the same limit before sending, surfacing it as PayloadTooLarge.
 */
package com.example.reuse.network

import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkBudgetTest {
    /**
     * Only LimitError is caught. A normal return throws AssertionError, and any other exception
     * propagates.
     */
    private fun limitError(block: () -> Unit): NetworkBudget.LimitError {
        try {
            block()
        } catch (e: NetworkBudget.LimitError) {
            return e
        }
        throw AssertionError("expected a LimitError")
    }

    @Test
    fun bodyEncodingDropsNullKeysButKeepsListSlots() {
        val json = JSONObject(
            String(
                NetworkBudget.encodeJSONBody(
                    mapOf(
                        "a" to null, "n" to 3, "d" to BigDecimal("2.5"), "b" to true,
                        "list" to listOf("x", null), "map" to mapOf("k" to null, "v" to "w"),
                    )
                ),
                Charsets.UTF_8
            )
        )
        // A null map value drops its key, but a null inside a list keeps its slot as JSON null, so
        // the list length stays 2. Nested maps follow the map rule.
        assertFalse(json.has("a"))
        assertEquals(3, json.getInt("n"))
        assertEquals(2.5, json.getDouble("d"), 0.0)
        assertTrue(json.getBoolean("b"))
        assertEquals(2, json.getJSONArray("list").length())
        assertTrue(json.getJSONArray("list").isNull(1))
        assertEquals("""{"v":"w"}""", json.getJSONObject("map").toString())
    }

    @Test
    fun budgetIsMaxBytesOfUtf8Inclusive() {
        // The overhead is the 8 characters of the empty body shape. A value of maxBytes minus 8
        // characters makes the body exactly maxBytes, which passes; one character more is refused.
        val overhead = """{"k":""}""".length
        val exact = mapOf("k" to "x".repeat(NetworkBudget.maxBytes - overhead))
        assertEquals(NetworkBudget.maxBytes, NetworkBudget.encodeJSONBody(exact).size)
        val over = limitError { NetworkBudget.encodeJSONBody(mapOf("k" to "x".repeat(NetworkBudget.maxBytes - overhead + 1))) }
        assertTrue(over is NetworkBudget.LimitError.TxTooLarge)
        assertEquals("Upload zu groß (512 KB). Max. 512 KB.", over.message)
        // Counted in UTF-8 bytes: half as many 2-byte characters already go over.
        assertTrue(limitError { NetworkBudget.encodeJSONBody(mapOf("k" to "ä".repeat(NetworkBudget.maxBytes / 2))) }
            is NetworkBudget.LimitError.TxTooLarge)
        // A download of exactly maxBytes passes. 600,000 bytes fail, and the message reports the
        // actual size as 585 KB next to the 512 KB limit.
        NetworkBudget.enforceRX(ByteArray(NetworkBudget.maxBytes))
        assertEquals("Download zu groß (585 KB). Max. 512 KB.", limitError { NetworkBudget.enforceRX(ByteArray(600_000)) }.message)
    }

    @Test
    fun oversizedRequestFailsInAuthServiceBeforeSending() = runBlocking {
        try {
            // A value of maxBytes characters plus its key and JSON framing makes the encoded body
            // larger than the limit.
            AuthService().saveListing(mapOf("id" to "x", "imageBase64" to "A".repeat(NetworkBudget.maxBytes)))
            fail("expected PayloadTooLarge")
        } catch (e: AuthServiceError.PayloadTooLarge) {
            assertTrue(e.message!!.startsWith("Upload zu groß"))
        }
    }
}
