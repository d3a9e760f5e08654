/*
 * Checks that the application gives its singletons this app's preferences and files at start-up.
 * Also checks that DeepLinkRouter turns every supported link form into one pending ASIN. That ASIN
 * is consumed exactly once, and other links leave nothing pending.
 */
package com.example.reuse.data

import android.net.Uri
import com.example.reuse.ReUseApplication
import com.example.reuse.auth.DeviceIdentity
import com.example.reuse.config.ReUseAPIConfig
import com.example.reuse.l10n.AppLanguage
import com.example.reuse.l10n.LocalizationStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartAndDeepLinkTest {

    @Test
    fun applicationSetsUpItsObjectsOnThisAppsStorage() {
        // app comes from ApplicationProvider, so this is the application Robolectric created; the
        // `is` check proves it derives from ReUseApplication.
        assertTrue(app is ReUseApplication)
        val prefs = app.getSharedPreferences("reuse", 0)
        // Each object writes to this app's preferences and files, so each was given this app.
        assertEquals("https://reuse-api.example", ReUseAPIConfig.baseURL)
        ReUseAPIConfig.setBaseURLOverride("https://other.example")
        assertEquals("https://other.example", prefs.getString("reuse.api.base", null))
        LocalizationStore.applyLanguage(AppLanguage.Es)
        assertEquals("es", prefs.getString("reuse.app.language", null))
        BackgroundPreference.applyWallpaper(AppWallpaper.entries.last())
        assertEquals(AppWallpaper.entries.last().rawValue, prefs.getString("reuse.background.wallpaper", null))
        LocalArchiveStore.ensureBaseFolders()
        assertTrue(File(app.filesDir, "reuse/oldanzeigen").isDirectory)
        assertTrue(DeviceIdentity.hardwareId.isNotEmpty())
    }

    @Test
    fun deepLinksYieldTheAsinAndOthersLeaveNothingPending() {
        val router = DeepLinkRouter()
        val asin = "RU7KQ2M9XH4P"
        // The four forms are a custom-scheme asin path, a listing query, a listing path and the
        // https share link. The query is in lower case, yet the upper-case ASIN comes back.
        for (link in listOf(Uri.parse("reuse://asin/$asin"), Uri.parse("reuse://listing?asin=ru7kq2m9xh4p"), Uri.parse("reuse://listing/$asin"), ReUseAPIConfig.shareURL(asin))) {
            router.handle(link)
            assertEquals(link.toString(), asin, router.consumePendingASIN())
            assertNull(router.pendingASIN)
        }
        // A host that names no listing, a share link with an empty ASIN and a bare share host all
        // leave pendingASIN null.
        for (link in listOf(Uri.parse("reuse://home"), ReUseAPIConfig.shareURL(""), Uri.parse("https://share-host.example/"))) {
            router.handle(link)
            assertNull(link.toString(), router.pendingASIN)
        }
    }
}
