/*
 * Tests the Sell tab with a real MarketplaceStore and an AuthSession supplied through composition
 * locals. A fake photo picker stands in for the activity result registry. pick sets the Uris the
 * fake returns and presses the photo button, while type, settle and publishButton drive the rest
 * of the form. Texts are looked up through LocalizationStore in English, so the assertions follow
 * the app's own strings. The tests then check the form on screen and the saved listing,
 * translations and images through AuthService.
 */
package com.example.reuse.ui.sell

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.example.reuse.data.AuthSession
import com.example.reuse.data.MarketplaceStore
import com.example.reuse.l10n.AppLanguage
import com.example.reuse.l10n.CategoryL10n
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.CategoryCatalog
import com.example.reuse.network.AuthService
import com.example.reuse.ui.LocalAuthSession
import com.example.reuse.ui.LocalMarketplaceStore
import com.example.reuse.ui.auth.waitForText
import com.example.reuse.ui.listing.press
import java.io.File
import java.io.OutputStream
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Sell tab, composed with the app's own store and session, against the running stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class SellScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    private val app: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A short random tag, T followed by eight hex characters, keeps names and titles from clashing
     * with other runs.
     */
    private val token = "T" + UUID.randomUUID().toString().replace("-", "").take(8)

    /** What the photo picker answers, and the intent it was asked with. */
    private var picked: List<Uri> = emptyList()
    private var pickerIntent: Intent? = null
    /**
     * This object is provided as LocalActivityResultRegistryOwner, so any launcher the screen
     * registers goes through this registry instead of a real activity.
     */
    private val picker = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            // Records the intent the contract would send, then answers at once with RESULT_OK and
            // all picked Uris in the clip data. The first Uri is the clip's own item and the rest
            // are added after it. picked must not be empty, or first() throws.
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                pickerIntent = contract.createIntent(app, input)
                val clip = ClipData.newRawUri("", picked.first()).apply { picked.drop(1).forEach { addItem(ClipData.Item(it)) } }
                dispatchResult(requestCode, Activity.RESULT_OK, Intent().apply { clipData = clip })
            }
        }
    }

    /**
     * Runs before each test, so t() and the screen both use English strings.
     */
    @Before fun english() = LocalizationStore.applyLanguage(AppLanguage.En)

    private fun t(key: String) = LocalizationStore.t(key)

    /**
     * Registers a new user with a random number after the token, so one test can make several
     * sellers. The form offers country as the standard publish country.
     */
    private fun seller(country: String = "Germany"): AuthSession = AuthSession(app).also { s ->
        val name = "d$token${Random.nextInt(1000)}"
        runBlocking { s.register(name, "$name@example.org", "secret1", country, "", "", "car", "Blue", AppLanguage.En) }
    }

    private fun show(auth: AuthSession, onBack: () -> Unit = {}): MarketplaceStore {
        // The store learns the signed-in user before the screen is composed.
        val store = MarketplaceStore(app).also { it.syncCurrentUser(auth.user) }
        rule.setContent {
            CompositionLocalProvider(
                LocalMarketplaceStore provides store, LocalAuthSession provides auth,
                LocalActivityResultRegistryOwner provides picker,
            ) { SellScreen(onBack) }
        }
        return store
    }

    /** An image file as a gallery would hand it over; [noise] makes it hard to compress. */
    private fun photo(color: Int = Color.RED, w: Int = 64, h: Int = 48, noise: Boolean = false, png: Boolean = false): Uri {
        // A single-colour bitmap compresses to a small file.
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        if (noise) {
            val r = Random(7)
            // With noise, every pixel gets random colour bits with the alpha byte forced to full.
            // The fixed seed 7 gives the same image every run.
            bitmap.setPixels(IntArray(w * h) { r.nextInt() or (0xFF shl 24) }, 0, w, 0, 0, w, h)
        }
        // JPEG is written at quality 95; PNG is lossless and ignores that value.
        return file(if (png) "png" else "jpg") { bitmap.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 95, it) }
    }

    private fun file(ext: String, write: (OutputStream) -> Unit): Uri =
        Uri.fromFile(File(app.cacheDir, "${UUID.randomUUID()}.$ext").also { f -> f.outputStream().use(write) })

    private fun pick(vararg uris: Uri) {
        picked = uris.toList()
        val add = t("sell.photos")
        // With no photos the button reads sell.photos. After picking it reads sell.photosChange
        // with a count, so only the text before %d is matched.
        rule.press(if (rule.shows(add, clickable = true)) add else t("sell.photosChange").substringBefore("%d"), substring = true)
    }

    private fun type(shown: String, value: String) {
        // Several nodes can carry the same text, such as a placeholder or the current value, so
        // the first editable one is taken.
        rule.onAllNodes(hasText(shown) and hasSetTextAction())[0].performTextReplacement(value)
        // Waits until the form has taken in the new value before the next step.
        rule.waitForIdle()
    }

    /**
     * This local shows matches text, optionally as a substring, and can also require a click
     * action. That tells the photo button apart from other text.
     */
    private fun ComposeTestRule.shows(text: String, substring: Boolean = false, clickable: Boolean = false) =
        onAllNodes(if (clickable) hasText(text, substring) and hasClickAction() else hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    /** Lets the 4 s category-suggestion wait run out. */
    private fun settle() {
        // Advances the test clock rather than real time, half a second past that wait, so the
        // suggestion has run.
        rule.mainClock.advanceTimeBy(4_500)
        rule.waitForIdle()
    }

    /**
     * Matches the clickable publish control only, not other nodes carrying the same text.
     */
    private fun publishButton() = rule.onNode(hasText(t("sell.publish")) and hasClickAction())

    private fun missing(vararg keys: String) =
        keys.joinToString(", ") { t(it).removeSuffix(" *") } + " " + t("sell.requiredSuffix")

    @Test
    fun publishingWithTwoPhotosSavesTheListingWithTranslationsImagesAndThumbnail() {
        val auth = seller()
        var backs = 0
        val store = show(auth) { backs++ }
        // The second photo is a PNG, so both file formats pass through the picker.
        pick(photo(Color.RED), photo(Color.BLUE, png = true))
        rule.waitForText(t("sell.photosChange").replace("%d", "2"))
        // The picker is asked for any image type, with multiple selection allowed.
        assertEquals(Intent.ACTION_GET_CONTENT, pickerIntent!!.action)
        assertEquals("image/*", pickerIntent!!.type)
        assertTrue(pickerIntent!!.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val title = "Gaming laptop $token"
        type(t("sell.titlePlaceholder"), title)
        // The price field is found by its 0,00 placeholder and given a comma decimal.
        type("0,00", "149,90")
        settle()
        publishButton().assertIsEnabled()
        rule.press(t("sell.publish"))
        rule.waitForText(t("transfer.uploadTitle"))
        // Waits until the listing is in the store and the add-photos button is back, which marks
        // the form's reset.
        rule.waitUntil(20_000) { store.listings.any { it.title == title } && rule.shows(t("sell.photos"), clickable = true) }

        val local = store.listings.first { it.title == title }
        // The comma price arrives as 149.9, and a seller in Germany gets EUR.
        assertEquals(149.9, local.price, 0.0)
        assertEquals("EUR", local.currency)
        // The category here came from the title suggestion after settle, not from a manual choice.
        assertEquals("elektronik.notebooks", local.categoryId)
        val saved = runBlocking { AuthService().fetchListings("Germany") }.first { it.id == local.id }
        assertEquals(local.asin, saved.asin)
        assertEquals(auth.user!!.username, saved.sellerUsername)
        // Titles are saved per language; the German and Spanish ones are the English title with a
        // language prefix.
        assertEquals(listOf("[de] $title", title, "[es] $title"), listOf(saved.titleDe, saved.titleEn, saved.titleEs))
        val images = runBlocking { AuthService().fetchListingImage("${local.id}", "Germany") }
        assertEquals(2, images.imagesBase64.size)
        assertTrue(images.imageThumbBase64.isNotEmpty())
        // The form starts over: no photos, no title, nothing picked.
        assertTrue(rule.shows(missing("sell.photos", "sell.titlePlaceholder", "sell.price", "sell.category")))
        // The overlay confirms the upload with the ASIN; "view my listings" leaves the tab.
        rule.mainClock.advanceTimeBy(7_500)
        rule.waitForText(t("transfer.uploadDone"))
        assertTrue(rule.shows(t("transfer.asin").replace("%s", local.asin)))
        rule.press(t("transfer.viewMyListings"))
        // The button calls onBack once and closes the overlay.
        assertEquals(1, backs)
        assertTrue(!rule.shows(t("transfer.uploadTitle")))
    }

    @Test
    fun titleSuggestsTheCategoryAndTheCountryFolderTheCurrencyUntilTheUserPicks() {
        show(seller("Switzerland"))
        // The currency follows the seller's country before anything is typed.
        rule.waitForText("CHF")
        type(t("sell.titlePlaceholder"), "Gaming laptop $token")
        settle()
        rule.waitForText(t("sell.categoryAuto"))
        assertTrue(rule.shows(CategoryCatalog.displayPath("elektronik.notebooks")))
        // A category picked by hand is kept when the title changes again.
        rule.press(t("sell.category"))
        val node = CategoryCatalog.node("elektronik")!!
        val name = CategoryL10n.nodeName(node)
        rule.press(name)
        // Chooses elektronik itself, not one of its children, through its select-this entry.
        rule.press(t("category.selectThis").replace("%s", name))
        type("Gaming laptop $token", "Grafikkarte rtx $token")
        settle()
        assertTrue(rule.shows(CategoryCatalog.displayPath("elektronik")))
        // The hand-picked elektronik stays after the title changes, and an unlock option is
        // offered.
        assertTrue(rule.shows(t("sell.categoryUnlock")))
        // A publish country brings its currency, until a currency is picked by hand.
        rule.press(t("sell.standard").replace("%s", "Switzerland"))
        rule.press("United Kingdom")
        rule.waitForText("GBP")
        // Picking GBP and then USD sets the currency by hand, so the later switch to Japan keeps
        // USD.
        rule.press("GBP")
        rule.press("USD")
        rule.press("United Kingdom")
        rule.press("Japan")
        assertTrue(rule.shows("USD") && !rule.shows("JPY"))
    }

    @Test
    fun missingFieldsKeepPublishDisabledAndPriceTakesOnlyADecimalNumber() {
        show(seller())
        rule.waitForText(missing("sell.photos", "sell.titlePlaceholder", "sell.price", "sell.category"))
        publishButton().assertIsNotEnabled()
        type(t("sell.titlePlaceholder"), "Sofa $token")
        rule.waitForText(missing("sell.photos", "sell.price", "sell.category"))
        type("0,00", "12,5")
        // The comma decimal is shown normalised to a dot.
        rule.onNode(hasText("12.5") and hasSetTextAction()).assertExists()
        // Each of these inputs is refused and leaves the field at 12.5: a second dot, a letter, a
        // minus sign, a space.
        for (refused in listOf("12.5.1", "12a", "-3", "1 000")) type("12.5", refused)
        rule.onNode(hasText("12.5") and hasSetTextAction()).assertExists()
        pick(photo())
        // After a photo only the category is missing, and publish stays disabled.
        rule.waitForText(missing("sell.category"))
        publishButton().assertIsNotEnabled()
    }

    @Test
    fun aGuestSeesTheLoginHintInsteadOfTheForm() {
        show(AuthSession(app))
        rule.waitForText(t("sell.needLogin"))
        // For a guest, neither the publish button nor the title field is composed.
        assertTrue(!rule.shows(t("sell.publish")) && !rule.shows(t("sell.titlePlaceholder")))
    }

    @Test
    fun pickerKeepsOnlyStillPhotosCompressedAndAtMostTen() {
        show(seller())
        // The picker gets a .gif file, a .jpg holding only a few bytes, a Uri with no file behind
        // it, and one large photo. A count of 1 means only the photo is kept.
        val gif = file("gif") { it.write(byteArrayOf(0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B)) }
        val tiny = file("jpg") { it.write(byteArrayOf(-1, -40, -1, -32)) }
        val gone = Uri.fromFile(File(app.cacheDir, "missing-$token.jpg"))
        pick(gif, tiny, gone, photo(w = 1600, h = 1200))
        rule.waitForText(t("sell.photosChange").replace("%d", "1"))
        // Eleven photos: the first ten are kept.
        pick(*Array(11) { photo(Color.rgb(it * 20, 0, 0)) })
        rule.waitForText(t("sell.photosChange").replace("%d", "10"))
    }

    @Test
    fun largePhotosStayWithinTheUploadBudgetAndPublish() {
        val store = show(seller())
        // Three noisy 520×400 photos compress poorly, so their combined size has to fit the
        // upload.
        pick(*Array(3) { photo(w = 520, h = 400, noise = true) })
        rule.waitForText(t("sell.photosChange").replace("%d", "3"))
        val title = "Grafikkarte rtx $token"
        type(t("sell.titlePlaceholder"), title)
        type("0,00", "80")
        settle()
        rule.press(t("sell.publish"))
        // Allows up to 60 s. An ellipsis on screen is treated as the upload still running.
        rule.waitUntil(60_000) { !rule.shows("…") && store.listings.any { it.title == title } }
        val id = store.listings.first { it.title == title }.id
        // All three images reached the server.
        assertEquals(3, runBlocking { AuthService().fetchListingImage("$id", "Germany") }.imagesBase64.size)
    }

    @Test
    fun aFolderGivenAsAliasSetsItsCurrencyAndTheStandardCountryReturnsToIt() {
        // ch is given as the country. The form shows CHF for it and names the standard option with
        // ch as given.
        show(seller("ch"))
        rule.waitForText("CHF")
        rule.press(t("sell.standard").replace("%s", "ch"))
        rule.press("Japan")
        rule.waitForText("JPY")
        rule.press("Japan")
        // Choosing the standard entry again brings back that country's currency, since no currency
        // was picked by hand.
        rule.press(t("sell.standard").replace("%s", "ch"))
        rule.waitForText("CHF")
        assertTrue(!rule.shows("JPY"))
    }
}
