/*
 * Declares composition locals supplying the store, session, router, localization and background
 * preference.
 */
package com.example.reuse.ui

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import com.example.reuse.data.AuthSession
import com.example.reuse.data.BackgroundPreference
import com.example.reuse.data.DeepLinkRouter
import com.example.reuse.data.MarketplaceStore
import com.example.reuse.l10n.LocalizationStore

/**
 * Without a provider, reading this, like the session and router locals, throws
 * IllegalStateException.
 */
val LocalMarketplaceStore = compositionLocalOf<MarketplaceStore> {
    error("MarketplaceStore not provided")
}

val LocalAuthSession = compositionLocalOf<AuthSession> {
    error("AuthSession not provided")
}

val LocalDeepLinkRouter = compositionLocalOf<DeepLinkRouter> {
    error("DeepLinkRouter not provided")
}

/**
 * Defaults to LocalizationStore, so reads work even without a provider.
 */
val LocalL10n = compositionLocalOf { LocalizationStore }

/**
 * Static local: replacing its value recomposes the entire provided subtree instead of only its
 * readers.
 */
val LocalBackgroundPreference = staticCompositionLocalOf { BackgroundPreference }
