/*
 * Checks LocalizationStore: switching and persisting the language, parsing raw choices, and
 * fallback texts for security questions and listing fields. It also checks ListingTranslator's
 * output for the other two languages.
 */
package com.example.reuse.l10n

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.reuse.network.AuthService
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalizationStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun switchingLanguageTranslatesPersistsAndBumpsRevisionOnce() {
        // German is expected as the starting language when nothing was chosen before.
        assertEquals(AppLanguage.De, LocalizationStore.language)
        assertEquals("Start", LocalizationStore.t("tab.home"))
        val revision = LocalizationStore.revision
        LocalizationStore.applyLanguage(AppLanguage.En)
        // The second call changes nothing, so the revision rises by exactly 1 from the value read
        // before.
        LocalizationStore.applyLanguage(AppLanguage.En)
        assertEquals(revision + 1, LocalizationStore.revision)
        assertEquals("Home", LocalizationStore.t("tab.home"))
        LocalizationStore.init(context) // the next app start
        assertEquals(AppLanguage.En, LocalizationStore.language)
    }

    @Test
    fun rawChoicesParseNamesAndTagsAndUnknownFallsBackToGermanOnRestart() {
        // A display name (Español) and a locale tag with a region (en_US) are both accepted. An
        // unknown value keeps the current language in memory but reads back as German after init.
        LocalizationStore.persistRaw("Español")
        assertEquals(AppLanguage.Es, LocalizationStore.language)
        LocalizationStore.persistRaw("en_US")
        assertEquals(AppLanguage.En, LocalizationStore.language)
        LocalizationStore.persistRaw("klingon")
        assertEquals(AppLanguage.En, LocalizationStore.language)
        LocalizationStore.init(context)
        assertEquals(AppLanguage.De, LocalizationStore.language)
    }

    @Test
    fun questionAndListingTextsFallBack() {
        LocalizationStore.applyLanguage(AppLanguage.Es)
        // The known key dog yields the Spanish text. An unknown key falls back to the server text,
        // then to the key itself, as t does for an unknown key.
        assertEquals("¿Cómo se llamaba tu primera mascota?", LocalizationStore.securityQuestionText("dog", "server text"))
        assertEquals("server text", LocalizationStore.securityQuestionText("pony", "server text"))
        assertEquals("pony", LocalizationStore.securityQuestionText("pony"))
        assertEquals("no.such.key", LocalizationStore.t("no.such.key"))
        val listing = AuthService.parseRemoteListing(
            JSONObject().put("id", "${UUID.randomUUID()}").put("title", "Rad").put("titleEn", "Bike")
                .put("description", "blau").put("descriptionEs", "azul")
        )!!.copy(titleEs = "")
        assertEquals("Rad", LocalizationStore.listingTitle(listing))
        assertEquals("azul", LocalizationStore.listingDescription(listing))
        LocalizationStore.applyLanguage(AppLanguage.En)
        // In English, titleEn is used, but with no descriptionEn the base description is kept.
        assertEquals("Bike", LocalizationStore.listingTitle(listing))
        assertEquals("blau", LocalizationStore.listingDescription(listing))
    }

    /** The sell job's translation, through the translation stand-in (stubs/). */
    @Test
    fun listingIsTranslatedIntoTheOtherLanguages() = runBlocking {
        // The source text is trimmed and kept as it is for German, while the English and Spanish
        // versions come back tagged with their language code.
        val all = ListingTranslator.translateAll(" Fahrrad ", "Gut erhalten", AppLanguage.De)
        assertEquals(
            ListingTranslator.TranslatedAll("Fahrrad", "[en] Fahrrad", "[es] Fahrrad", "Gut erhalten", "[en] Gut erhalten", "[es] Gut erhalten"),
            all
        )
    }
}
