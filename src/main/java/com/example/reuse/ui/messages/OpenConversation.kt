/*
 * Builds a no-argument click action that navigates to the chat route for one conversation.
 */
package com.example.reuse.ui.messages

import androidx.navigation.NavHostController

import com.example.reuse.model.Conversation

internal class OpenConversation(
    private val nav: NavHostController,
    private val conversation: Conversation
) : () -> Unit {
    override fun invoke() = nav.navigate("chat/${conversation.id}")
}
