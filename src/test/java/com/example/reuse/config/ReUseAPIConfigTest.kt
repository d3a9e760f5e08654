/*
 * Checks how ReUseAPIConfig picks its base address. An https override loses its trailing slash,
 * blank input clears it, and a rejected stored value is removed when it is read. Share links
 * percent-encode their ASIN.
 */
package com.example.reuse.config

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReUseAPIConfigTest {
    private val default = "https://reuse-api.example"
    /**
     * This is the preferences file the config writes to, read directly to see whether the override
     * key is stored.
     */
    private val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("reuse", Context.MODE_PRIVATE)

    @Test
    fun httpsOverrideIsUsedAndBlankClearsIt() {
        assertEquals(default, ReUseAPIConfig.baseURL)
        ReUseAPIConfig.setBaseURLOverride("https://api.other.example/")
        assertEquals("https://api.other.example", ReUseAPIConfig.baseURL)
        ReUseAPIConfig.setBaseURLOverride("  ")
        assertEquals(default, ReUseAPIConfig.baseURL)
    }

    @Test
    fun rejectedBaseFallsBackToDefaultAndIsDeleted() {
        for (bad in listOf(
            "http://api.other.example", "ftp://api.other.example", "https://localhost:8443", "HTTPS://LocalHost",
            "https://127.0.0.1", "https://192.168.1.20", "https://21.0.0.7/api", "https://api.example/192.168.1.1",
        )) {
            // Even a bad value is stored at first; reading baseURL rejects it, returns the default
            // and deletes the key.
            ReUseAPIConfig.setBaseURLOverride(bad)
            assertTrue(prefs.contains("reuse.api.base"))
            assertEquals(bad, default, ReUseAPIConfig.baseURL)
            assertFalse(bad, prefs.contains("reuse.api.base"))
        }
    }

    @Test
    fun shareLinkEncodesTheAsin() {
        // The slashes and the space are percent-encoded, so the whole ASIN stays one path segment.
        assertEquals("https://share-host.example/asin/B0%2F..%2Fx%20y", ReUseAPIConfig.shareURL("B0/../x y").toString())
    }
}
