/*
 * Shows the Messages tab as its own small navigation graph, drawn over the shared background. It
 * has a list route and a chat route for each conversation. The list reads conversations from the
 * marketplace store and the sign-in state from the auth session. It then shows a guest note, an
 * empty note or rows keyed by conversation id. A chat screen leaves again by popping this tab's
 * back stack.
 */
package com.example.reuse.ui.messages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.Conversation
import com.example.reuse.theme.ReUseFont
import com.example.reuse.theme.ReUseThemeTokens
import com.example.reuse.ui.LocalAuthSession
import com.example.reuse.ui.LocalMarketplaceStore
import com.example.reuse.ui.components.AeroBackground
import java.util.UUID

/** Messages tab: the conversation list, and each chat on its own "chat/{id}" route. */
@Composable
fun MessagesScreen() {
    // The controller is remembered here, so the back stack belongs to this tab and starts again at
    // the list whenever the tab leaves and re-enters composition.
    val navController = rememberNavController()
    Box(Modifier.fillMaxSize()) {
        // Drawn first so it stays behind every route of the NavHost.
        AeroBackground()
        NavHost(navController = navController, startDestination = "list") {
            composable("list") { ConversationList(navController) }
            // The id is parsed as a UUID; a missing or malformed value makes this destination draw
            // nothing rather than open a chat.
            composable("chat/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { entry ->
                val id = runCatching { UUID.fromString(entry.arguments?.getString("id")) }.getOrNull() ?: return@composable
                // Going back from a chat pops this tab's stack and returns to the list.
                ChatDetailScreen(id, { navController.popBackStack() })
            }
        }
    }
}

@Composable
private fun ConversationList(nav: NavHostController) {
    val store = LocalMarketplaceStore.current
    val auth = LocalAuthSession.current
    // Read so the list recomposes after a language change.
    LocalizationStore.language
    LocalizationStore.revision
    val items: List<Conversation> = store.conversations
    // The row renderer is rebuilt only when the list or the controller changes; it is called with
    // the item scope and the row index.
    val row = remember(items, nav) { ConversationItem(items, nav) }
    LazyColumn(Modifier.fillMaxSize().statusBarsPadding().padding(top = 8.dp)) {
        // The title item comes first in every state, for guests and empty lists too.
        item(content = MessagesScreenLambdas.titleItemContent)
        when {
            // Chats are only for signed-in users; a guest sees the note instead of any list.
            !auth.isLoggedIn -> item { Hint(LocalizationStore.t("messages.needLogin"), null) }
            items.isEmpty() -> item { Hint(LocalizationStore.t("messages.empty"), LocalizationStore.t("messages.emptyHint")) }
            else -> {
                // Maps a row index to its conversation's id, so each row keeps its identity and
                // state when conversations are added or reordered.
                val key = ConversationIndexedKey({ (it as Conversation).id }, items)
                items(
                    items.size,
                    key = { key(it)!! },
                    contentType = ConversationIndexedContentType(ConversationDefaultContentType(), items),
                ) { row(this, it) }
            }
        }
    }
}

/**
 * Centered note used in place of the list: the title always, the detail line only when it is
 * non-null, as the guest note passes none.
 */
@Composable
private fun Hint(title: String, detail: String?) {
    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, style = ReUseFont.title(16f))
        if (detail != null) Text(detail, color = ReUseThemeTokens.secondary, style = ReUseFont.caption(13f))
    }
}
