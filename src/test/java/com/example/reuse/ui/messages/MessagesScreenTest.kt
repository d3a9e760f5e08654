/*
 * Drives MessagesScreen under Robolectric with a store and session built by shared helpers. One
 * account posts a listing, and a second signed-in account opens a chat on it through the store.
 * The first test then walks the screen's list, the chat view and the delete button. The second
 * test checks the empty state and that logging out replaces the list with a login hint. After the
 * UI reacts, assertions read the store's conversations and archivedChats directly.
 */
package com.example.reuse.ui.messages

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.example.reuse.data.registeredSession
import com.example.reuse.data.unique
import com.example.reuse.ui.listing.byId
import com.example.reuse.ui.listing.newAccount
import com.example.reuse.ui.listing.postListing
import com.example.reuse.ui.listing.press
import com.example.reuse.ui.listing.show
import com.example.reuse.ui.listing.shows
import com.example.reuse.ui.listing.storeFor
import com.example.reuse.ui.listing.waitForText
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessagesScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun listsTheConversationOpensItAndArchivesItOnDelete() {
        val seller = newAccount()
        val title = unique("Lamp")
        val auth = registeredSession()
        val id = postListing(seller, title)
        val store = storeFor(auth)
        // The chat must exist in the store before the screen is composed, so the list has a row to
        // show. Its id is kept to find the archived copy later.
        val chat = store.startOrOpenChat(store.byId(id))!!
        rule.show(store, auth) { MessagesScreen() }

        rule.waitForText(title)
        // Pressing the seller's name opens the conversation. The compose hint confirms the chat
        // view is up before Delete is pressed.
        rule.press(seller)
        rule.waitForText("Write a message…")
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.waitForText("No messages")
        assertTrue(store.conversations.isEmpty())
        // Deleting moves the chat out of conversations but keeps it in archivedChats, with the
        // same id and the listing title.
        assertTrue(store.archivedChats.any { it.id == chat.id && it.listingTitle == title })
    }

    @Test
    fun onlySignedInUsersSeeChatsAndAnEmptyListHintsHowToStartOne() {
        val auth = registeredSession()
        val store = storeFor(auth)
        rule.show(store, auth) { MessagesScreen() }
        rule.waitForText("No messages")
        assertTrue(rule.shows("Message a seller via a listing."))

        auth.logout()
        rule.waitForText("Messages require login.")
        assertFalse(rule.shows("No messages"))
    }
}
