/*
 * Compose tests of the listing detail screen against the stub server. A buyer session views a
 * listing posted by a separate seller account. auth.switchTo then changes the user inside the same
 * store, so one test can play both sides of a chat or a price offer. The tests check the screen's
 * texts and photos, copying the ASIN, the share chooser, favourites, messaging, offers and
 * deletion. The last test pins down the store rules beneath these: the zero-offer guard, one chat
 * per listing, blank messages, who may answer an offer and who may delete.
 */
package com.example.reuse.ui.listing

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import com.example.reuse.config.ReUseAPIConfig
import com.example.reuse.data.registeredSession
import com.example.reuse.data.unique
import com.example.reuse.model.ChatMessage
import com.example.reuse.network.AuthService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ListingDetailScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Property initialisers run for each test instance, so every test gets a new seller and a new
     * title.
     */
    private val seller = newAccount()
    private val title = unique("Bike")

    @Test
    fun showsTheListingCopiesItsAsinSharesAndSaves() {
        val auth = registeredSession()
        val id = postListing(seller, title, photos = 2)
        val store = storeFor(auth)
        val listing = store.byId(id)
        rule.show(store, auth) { ListingDetailScreen(listing) {} }

        rule.waitForText("$title EN")
        // The condition is saved as "Sehr gut", and the English screen must show it as "Very
        // good". The failing text is the assertion message.
        for (text in listOf(listing.priceDisplay, "Very good", listing.categoryPathLabel, "$title text EN")) {
            assertTrue(text, rule.shows(text))
        }
        // The list carries no images: the screen loads both photos and pages them.
        rule.waitUntil(15_000) { store.photoDatas(id).size == 2 }
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected)).assertCountEquals(2)

        // Pressing the ASIN copies it to the clipboard and shows a confirmation.
        rule.press(listing.asin)
        val clip = (rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(listing.asin, clip.getItemAt(0).text.toString())
        assertTrue(rule.shows("Copied"))

        rule.press("↗")
        // The Robolectric shadow records the started intent: a chooser that wraps a SEND intent
        // carrying the share URL.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Only the untyped getParcelableExtra overload is used, hence the suppression.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(ReUseAPIConfig.shareURL(listing.asin).toString(), send.getStringExtra(Intent.EXTRA_TEXT))

        // The heart is the clickable sibling of the share button that is neither share nor back.
        rule.onNode(hasClickAction() and hasAnySibling(hasText("↗")) and !hasText("↗") and !hasText("←")).performClick()
        assertTrue(store.isFavorite(id))
    }

    @Test
    fun messageSellerOpensTheChatOnlyForASignedInBuyer() {
        val auth = registeredSession()
        val id = postListing(seller, title)
        val store = storeFor(auth)
        rule.show(store, auth) { ListingDetailScreen(store.byId(id)) {} }

        rule.press("Message")
        rule.waitForText("Hallo, ist das noch verfügbar?")
        rule.type("Write a message…", "Still red?")
        rule.press("Send")
        rule.waitForText("Still red?")
        assertEquals("Still red?", store.conversations.single().lastMessage)

        // A guest gets the sign-in alert and no chat; the seller sees the note instead of the buttons.
        store.deleteChat(store.conversations.single().id)
        auth.logout()
        store.syncCurrentUser(null)
        rule.press("Message")
        rule.waitForText("Login required")
        rule.press("OK")
        // The guest's press only shows the alert and creates no conversation.
        assertTrue(store.conversations.isEmpty())
        // As the seller, the same screen replaces the message button with the own-listing note.
        auth.switchTo(seller, store)
        rule.waitForText("This is your listing — messaging not possible.")
        assertFalse(rule.shows("Message"))
    }

    @Test
    fun anOfferWaitsUntilTheSellerAnswersIt() {
        val auth = registeredSession()
        val id = postListing(seller, title, price = 100.0)
        val store = storeFor(auth)
        rule.show(store, auth) { ListingDetailScreen(store.byId(id)) {} }

        rule.press("Suggest price")
        // Invalid characters are dropped and the decimal point is shown as a comma, so "12.5x"
        // becomes "12,5".
        rule.type("EUR Amount", "12.5x")
        rule.onNode(hasSetTextAction() and hasText("12,5")).assertExists()
        rule.press("Send")
        // postListing marks listings as negotiable, and the offer text reads accordingly.
        rule.waitForText("Price offer: EUR 12,5 (OBO)")
        rule.waitForText("Waiting for the seller's reply…")

        // Switching to the seller brings up the accept prompt for the pending offer.
        auth.switchTo(seller, store)
        rule.waitForText("Accept price offer?")
        rule.press("Yes")
        rule.waitForText("Price offer accepted ✓")
        assertTrue(rule.shows("Accepted"))
        assertFalse(rule.shows("Accept price offer?"))
    }

    @Test
    fun theSellerDeletesAnOwnListing() {
        val auth = registeredSession()
        // The listing belongs to the signed-in user, so the screen offers deletion.
        val id = postListing(auth.user!!.username, title)
        val store = storeFor(auth)
        val listing = store.byId(id)
        var back = false
        rule.show(store, auth) { ListingDetailScreen(listing) { back = true } }

        rule.press("🗑")
        rule.press("Delete")
        // Deletion finishes asynchronously; the back callback signals it is done.
        rule.waitUntil(15_000) { back }
        assertTrue(store.archivedListings.any { it.id == id })
        assertNull(store.listing(id))
        // Gone locally, archived, and absent from the stub's listings as well.
        assertTrue(runBlocking { AuthService().fetchListings() }.none { it.id == id })
    }

    @Test
    fun offerChatAndDeleteRules() {
        val auth = registeredSession()
        val id = postListing(seller, title)
        val store = storeFor(auth)
        val listing = store.byId(id)
        rule.show(store, auth) { ListingDetailScreen(listing) {} }

        // Zero is no offer: the dialog can't send it.
        rule.press("Suggest price")
        // With a zero amount the Send button stays disabled.
        rule.type("EUR Amount", "0")
        rule.onNode(hasText("Send") and hasClickAction()).assertIsNotEnabled()
        rule.press("Cancel")

        // One chat per listing; blank text is not sent.
        val chat = store.startOrOpenChat(listing)!!
        // Opening the chat again returns the same instance, not a second chat.
        assertSame(chat, store.startOrOpenChat(listing))
        store.sendMessage("   ", chat.id)
        // The whitespace-only text is dropped, so the chat's single message stays the only one.
        assertEquals(1, store.conversations.single().messages.size)

        // Only the listing's seller answers an offer, and only once.
        store.sendPriceOffer("40", "EUR", chat.id)
        val offer = store.conversations.single().messages.last()
        // The buyer answers their own offer here; the offer stays unanswered.
        store.respondToPriceOffer(offer.id, true, chat.id)
        assertNull(store.conversations.single().messages.last().offerResponse)
        auth.switchTo(seller, store)
        store.respondToPriceOffer(offer.id, false, chat.id)
        // The seller rejects first; the later accept changes nothing and adds no second outcome
        // message.
        store.respondToPriceOffer(offer.id, true, chat.id)
        val answered = store.conversations.single().messages
        assertEquals(ChatMessage.OfferResponse.Rejected, answered.first { it.id == offer.id }.offerResponse)
        assertEquals(1, answered.count { it.text == "Price offer rejected ✗" || it.text == "Price offer accepted ✓" })

        // Nobody but the seller deletes a listing: the buyer's call leaves it on the stub.
        auth.switchTo(newAccount(), store)
        rule.waitForIdle()
        assertFalse(rule.shows("🗑"))
        // The store's delete call is made anyway; the listing stays on the stub and is not
        // archived.
        runBlocking { store.deleteListing(listing) }
        assertTrue(runBlocking { AuthService().fetchListings() }.any { it.id == id })
        assertTrue(store.archivedListings.none { it.id == id })
    }
}
