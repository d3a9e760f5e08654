/*
 * Exercises MarketplaceStore against the stub: the feed and own listings, filters, sorting and the
 * delayed search commit. It also covers the state a second instance restores, publishing with
 * compressed photos, deleting, the chat and price-offer flow, and merge rules. Timed behaviour
 * runs on Robolectric's paused main looper, advanced by idleFor. Feed data is seeded through
 * StubFixture with unique names, and persistence is checked by building a new store on the same
 * context.
 */
package com.example.reuse.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.Looper
import com.example.reuse.model.ChatMessage
import com.example.reuse.model.Listing
import com.example.reuse.model.ListingSortOption
import com.example.reuse.model.SellDraft
import com.example.reuse.network.AuthService
import com.example.reuse.util.ImageCompressor
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MarketplaceStoreTest {

    /**
     * Moves the main looper's clock forward by ms and runs whatever became due, so the 4 s search
     * pause passes without real waiting.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Points to the JSON file of one conversation; dir is chats for live ones and oldchats once
     * archived.
     */
    private fun chatFile(dir: String, conversationFile: String) = File(app.filesDir, "reuse/$dir/$conversationFile")

    @Test
    fun feedComesFromTheStubAndRecognisesOwnListings() {
        val me = registeredSession().user!!
        val other = registeredSession().user!!
        // The server may spell the seller's name in another case.
        val mine = saveOnStub(me.username.uppercase(), unique("Mine "))
        val theirs = saveOnStub(other.username, unique("Theirs "))

        val store = startedStore(me, theirs)

        assertNotNull(store.listing(mine))
        assertEquals(setOf(mine), store.getMyListings().map { it.id }.toSet())
        assertTrue(store.isCurrentUserSeller(store.listing(mine)!!))
        assertFalse(store.isCurrentUserSeller(store.listing(theirs)!!))
        // The start-up job also made a folder for each country the server knows.
        assertTrue(File(app.filesDir, "reuse/anzeigen/Germany").isDirectory)
    }

    @Test
    fun filtersSearchAndSortNarrowTheFeed() {
        val me = registeredSession().user!!
        val word = unique("w")
        // Prices 30, 80 and 300 fix both sort orders. Only the lamp is Austrian and carries the
        // search word, and only the phone is Refurbished.
        val lamp = saveOnStub(me.username, "Lampe $word", 30.0, "haus-garten", country = "Austria")
        val phone = saveOnStub(me.username, "Handy", 80.0, "elektronik", "Refurbished")
        val laptop = saveOnStub(me.username, "Laptop", 300.0, "elektronik")
        val ids = setOf(lamp, phone, laptop)
        val store = startedStore(me, laptop)
        // Keeps only this test's ids, because the shared stub feed also holds listings from other
        // tests.
        fun shown(home: String? = null) = store.filteredListings(home).map { it.id }.filter { it in ids }

        store.sortOption = ListingSortOption.LowestPrice
        assertEquals(listOf(lamp, phone, laptop), shown())
        store.sortOption = ListingSortOption.HighestPrice
        assertEquals(listOf(laptop, phone, lamp), shown())
        store.selectCategory("elektronik")
        assertEquals(listOf(laptop, phone), shown())
        // elektronik leaves the laptop at 300 and the phone at 80; a cap of 100 drops the laptop.
        store.maxPrice = 100.0
        assertEquals(listOf(phone), shown())

        store.resetFilters()
        store.onlyRefurbished = true
        assertEquals(listOf(phone), shown())

        store.resetFilters()
        // With home Austria and the home-only flag at its default, only the lamp shows; clearing
        // the flag brings back all three.
        assertEquals(listOf(lamp), shown("Austria"))
        store.searchHomeCountryOnly = false
        assertEquals(3, shown("Austria").size)

        // The search text filters only after the typing pause of 4 s.
        store.updateSearchText(word)
        // At 3.9 s after typing nothing is committed yet; 200 ms more passes the 4 s mark, and the
        // word leaves only the lamp.
        idleFor(3_900)
        assertEquals(3, shown().size)
        idleFor(200)
        assertEquals(listOf(lamp), shown())
    }

    @Test
    fun searchCommitRules() {
        val store = MarketplaceStore(app)
        val hit = remote("s", "Tisch")
        // Searching by the lower-case ASIN checks that ASIN search ignores case.
        val asin = hit.asin.lowercase()
        store.mergeRemoteListings(listOf(hit, remote("s", "Stuhl")))

        // Newer input restarts the pause: the older text is never committed.
        store.updateSearchText("Stu")
        // The timeline is Stu at 0 s, the ASIN at 3 s, still empty at 4.5 s, and committed at 7.5
        // s. A timer kept from the first input would have committed Stu at 4 s.
        idleFor(3_000)
        store.updateSearchText(asin)
        idleFor(1_500)
        assertEquals("", store.committedSearchText)
        idleFor(3_000)
        assertEquals(asin, store.committedSearchText)
        // An exact ASIN is found whatever the other filters say.
        store.selectCategory("haus-garten")
        assertEquals(listOf(hit.id), store.getFilteredListings().map { it.id })

        // Clearing the box (whitespace only) clears the filter at once.
        store.updateSearchText("   ")
        // There is no idleFor here because an empty commit takes effect at once.
        assertEquals("", store.committedSearchText)
    }

    @Test
    fun favouritesFiltersAndOwnIdsSurviveARestart() {
        val store = MarketplaceStore(app)
        // The user anna is set before merging, so the listing by Anna becomes an own id.
        store.syncCurrentUser(user("anna"))
        val own = remote("Anna", "Eigenes")
        store.mergeRemoteListings(listOf(own))
        val fav = UUID.randomUUID()
        store.toggleFavorite(fav)
        store.selectCategory("elektronik")
        store.maxPrice = 50.0
        store.onlyRefurbished = true
        store.sortOption = ListingSortOption.HighestPrice
        store.searchHomeCountryOnly = false
        // No pause elapses before the new store is built, yet it restores lampe as the committed
        // text.
        store.updateSearchText("lampe")

        val again = MarketplaceStore(app)
        assertEquals(setOf(fav), again.favoriteIds)
        assertEquals(setOf(own.id), again.myListingIds)
        assertEquals("elektronik", again.selectedCategoryId)
        assertEquals(50.0, again.maxPrice!!, 0.0)
        assertTrue(again.onlyRefurbished)
        assertEquals(ListingSortOption.HighestPrice, again.sortOption)
        assertFalse(again.searchHomeCountryOnly)
        assertEquals("lampe", again.committedSearchText)
    }

    /**
     * A gradient PNG of w by h gives the compressor real image content; the quality of 100 is
     * ignored for lossless PNG.
     */
    private fun png(w: Int, h: Int): ByteArray {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(bmp).drawPaint(Paint().apply {
            shader = LinearGradient(0f, 0f, w.toFloat(), h.toFloat(), Color.BLUE, Color.YELLOW, Shader.TileMode.CLAMP)
        })
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    @Test
    fun publishBuildsTheListingWithCompressedPhotosThatARefreshKeeps() {
        val me = registeredSession().user!!
        val store = MarketplaceStore(app)
        store.syncCurrentUser(me)
        // The title is padded with spaces, the price uses a decimal comma, and the first photo is
        // 1600 wide.
        val draft = SellDraft(title = " Kamera ", priceText = "12,50", categoryId = "elektronik", photoDatas = listOf(png(1600, 1200), png(600, 400)))
        // Without photos, publish returns null.
        assertNull(store.publish(draft.copy(photoDatas = emptyList()), "Germany"))

        val listing = store.publish(draft, "Germany")!!

        assertEquals("Kamera", listing.title)
        assertEquals(12.5, listing.price, 0.0)
        assertEquals("${me.username} · Germany", listing.location)
        assertEquals(2, listing.imagesBase64.size)
        val first = Listing.decodeBase64Image(listing.imagesBase64[0])!!
        // inJustDecodeBounds reads only the header, filling outWidth without decoding any pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(first, 0, first.size, bounds)
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), first.take(2)) // JPEG
        assertEquals(1400, bounds.outWidth)
        assertTrue(first.size <= ImageCompressor.maxBytes)
        assertTrue(listing.imageThumbBase64.isNotEmpty() && listing.hasImage)
        // The listing is published locally first: it heads the list and is an own id before it is
        // saved on the server.
        assertEquals(listing, store.listings.first())
        assertTrue(listing.id in store.myListingIds)
        assertEquals(2, store.photoDatas(listing.id).size)

        // The sell screen then saves it on the server and reloads the feed, whose listings come
        // without their photos: the local photos stay.
        saveOnStub(me.username, listing.title, listing.price, country = "Germany", id = listing.id,
            extra = mapOf("asin" to listing.asin, "imagesBase64" to listing.imagesBase64, "imageThumbBase64" to listing.imageThumbBase64))
        // The stub's feed copy is merged over the local listing, and its photo list must still
        // equal the local one.
        runBlocking { store.refreshListingsFromServer() }
        val merged = store.listing(listing.id)!!
        assertTrue(merged.imagesBase64 == listing.imagesBase64)
        assertTrue(merged.hasImage)
        assertTrue(listing.id in MarketplaceStore(app).myListingIds)
    }

    @Test
    fun deleteListingArchivesItRemovesItFromTheServerAndDropsItsChats() {
        val seller = registeredSession().user!!
        val id = saveOnStub(seller.username, unique("Sofa "), 99.0)
        // The store runs as a new buyer, so the first delete must be refused.
        val store = startedStore(user(unique("b")), id)
        val listing = store.listing(id)!!
        // The chat and the favourite give the delete something to clean up.
        store.startOrOpenChat(listing)!!
        store.toggleFavorite(id)
        // Only the seller may delete it.
        runBlocking { store.deleteListing(listing) }
        assertNotNull(store.listing(id))

        store.syncCurrentUser(seller)
        runBlocking { store.deleteListing(listing) }

        assertNull(store.listing(id))
        assertFalse(store.isFavorite(id))
        assertTrue(store.conversations.isEmpty())
        // The archive keeps the id, title and price, and writes a file named fileName under
        // oldanzeigen.
        val archived = store.archivedListings.single()
        assertEquals(id, archived.id)
        assertEquals(listing.title, archived.title)
        assertEquals(99.0, archived.price, 0.0)
        assertTrue(File(app.filesDir, "reuse/oldanzeigen/${archived.fileName}").isFile)
        assertTrue(runBlocking { AuthService().fetchListings("Germany") }.none { it.id == id })
    }

    @Test
    fun chatsAreStartedWrittenOfferedAnsweredOnceAndArchived() {
        val buyer = user(unique("b"))
        val seller = user(unique("s"))
        val store = MarketplaceStore(app)
        store.syncCurrentUser(buyer)
        val listing = remote(seller.username, "Rad")
        store.mergeRemoteListings(listOf(listing))

        // Opening again returns the same conversation; its first message is the automatic
        // availability question.
        val conv = store.startOrOpenChat(listing)!!
        assertEquals(conv.id, store.startOrOpenChat(listing)!!.id)
        assertEquals(seller.username, conv.otherUserName)
        val file = chatFile("chats", conv.localFileName)
        assertTrue(file.isFile)

        // Text is trimmed and blank text is dropped. An offer whose price isn't a number is also
        // dropped, leaving three messages.
        store.sendMessage("  Noch da? ", conv.id)
        store.sendMessage("   ", conv.id)
        store.sendPriceOffer("12,50", "EUR", conv.id)
        store.sendPriceOffer("zwölf", "EUR", conv.id)
        val offer = store.conversations.single().messages.last()
        assertEquals(
            listOf("Hallo, ist das noch verfügbar?", "Noch da?", "Preisvorschlag: EUR 12,50 (VB)"),
            store.conversations.single().messages.map { it.text },
        )
        assertEquals("priceOffer", JSONObject(file.readText()).getJSONArray("messages").getJSONObject(2).getString("kind"))

        // The buyer can't answer the offer; the seller can, once.
        store.respondToPriceOffer(offer.id, true, conv.id)
        assertEquals(3, store.conversations.single().messages.size)
        store.syncCurrentUser(seller)
        // Now acting as the seller, who gets no chat on their own listing.
        assertNull(store.startOrOpenChat(listing))
        store.respondToPriceOffer(offer.id, true, conv.id)
        // The later decline is ignored; the acceptance added one reply, making four messages.
        store.respondToPriceOffer(offer.id, false, conv.id)
        val answered = store.conversations.single()
        assertEquals(ChatMessage.OfferResponse.Accepted, answered.messages[2].offerResponse)
        assertEquals(4, answered.messages.size)
        assertEquals("Preisvorschlag angenommen ✓", answered.lastMessage)
        val saved = JSONObject(file.readText()).getJSONArray("messages")
        assertEquals(4, saved.length())
        assertEquals("accepted", saved.getJSONObject(2).getString("offerResponse"))

        // The file moves from chats to oldchats under the same name, and the archive entry keeps
        // the message count.
        store.deleteChat(conv.id)
        assertTrue(store.conversations.isEmpty())
        assertFalse(file.exists())
        assertTrue(chatFile("oldchats", conv.localFileName).isFile)
        val archived = store.archivedChats.single()
        assertEquals(conv.id, archived.id)
        assertEquals(4, archived.messageCount)
    }

    @Test
    fun mergeRulesDropSeedListingsKeepLocalOnesAndOwnIds() {
        val store = MarketplaceStore(app)
        store.syncCurrentUser(user("anna"))
        val localOnly = remote("bob", "Nur lokal")
        // Seed ASINs are dropped in any case, as RUSEED0001 here and ruSeed0002 below show.
        store.mergeRemoteListings(listOf(localOnly, remote("bob", "Seed", asin = "RUSEED0001")))
        assertEquals(listOf(localOnly.id), store.listings.map { it.id })

        val own = remote("ANNA", "Eigenes")
        store.mergeRemoteListings(listOf(own, remote("bob", "Seed", asin = "ruSeed0002")))
        // localOnly is absent from this batch yet kept, and own, sold by ANNA, counts for the user
        // anna.
        assertEquals(setOf(localOnly.id, own.id), store.listings.map { it.id }.toSet())
        assertEquals(setOf(own.id), store.myListingIds)

        // A feed without it keeps the local copy and the own id.
        store.mergeRemoteListings(emptyList())
        assertNotNull(store.listing(own.id))
        assertEquals(setOf(own.id), store.myListingIds)
    }

    @Test
    fun corruptSavedStateIsIgnored() {
        val prefs = app.getSharedPreferences("reuse", 0)
        prefs.edit().putString("reuse.marketplace.state.v2", "{not json").commit()
        // Unparseable state yields the defaults: no price cap, newest first, and home country
        // only.
        val fresh = MarketplaceStore(app)
        assertNull(fresh.maxPrice)
        assertEquals(ListingSortOption.Newest, fresh.sortOption)
        assertTrue(fresh.searchHomeCountryOnly)

        // Bad entries are dropped one by one, the rest is kept.
        val fav = UUID.randomUUID()
        // One favourite isn't a UUID, and the category and sort value are unknown, while maxPrice
        // 5 is valid. The missing searchHomeCountryOnly falls back to true.
        prefs.edit().putString(
            "reuse.marketplace.state.v2",
            """{"favoriteIds":["nope","$fav"],"selectedCategoryId":"gone.away","sortOption":"??","maxPrice":5}""",
        ).commit()
        // An unreadable archived chat is left out of archivedChats.
        File(app.filesDir, "reuse/oldchats/broken.json").writeText("{")
        val restored = MarketplaceStore(app)
        assertEquals(setOf(fav), restored.favoriteIds)
        assertNull(restored.selectedCategoryId)
        assertEquals(ListingSortOption.Newest, restored.sortOption)
        assertEquals(5.0, restored.maxPrice!!, 0.0)
        assertTrue(restored.searchHomeCountryOnly)
        assertTrue(restored.archivedChats.isEmpty())
    }
}
