/*
 * Receives the launch intent and any later intents, passes each data URI to a single
 * DeepLinkRouter, and composes the app root with that router plus a store and session built from
 * the application context.
 */
package com.example.reuse

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.remember
import com.example.reuse.data.AuthSession
import com.example.reuse.data.DeepLinkRouter
import com.example.reuse.data.MarketplaceStore
import com.example.reuse.ui.ReUseAppRoot

class MainActivity : ComponentActivity() {

    private val deepLinkRouter = DeepLinkRouter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Routing runs before setContent, so a launch link reaches the router before the first
        // composition.
        handleIntent(intent)
        enableEdgeToEdge()
        setContent {
            val store = remember { MarketplaceStore(applicationContext) }
            val session = remember { AuthSession(applicationContext) }
            ReUseAppRoot(store, session, deepLinkRouter)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this new intent instead of the launch one.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // Intents with no data URI are ignored.
        val data = intent?.data ?: return
        deepLinkRouter.handle(data)
    }
}
