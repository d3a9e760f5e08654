/*
 * Creates accounts and listings on the stub through AuthSession and AuthService, and builds
 * feed-shaped listings without a server. It also pumps the main looper until a MarketplaceStore
 * has finished its first refresh.
 */
package com.example.reuse.data

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.reuse.l10n.AppLanguage
import com.example.reuse.model.CurrencyCatalog
import com.example.reuse.model.Listing
import com.example.reuse.model.ReUseUser
import com.example.reuse.network.AuthService
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Shared helpers of the data-layer tests; the stub's state is shared, so every name is unique. */
internal val app: Context get() = ApplicationProvider.getApplicationContext()
internal const val PW = "secret123"

/**
 * Appends the first ten hex digits of a random UUID with its dashes removed, so unique("u") is 11
 * characters long.
 */
internal fun unique(prefix: String) = prefix + UUID.randomUUID().toString().replace("-", "").take(10)

/**
 * Builds a user locally that is never registered; apart from the name and Germany, its fields are
 * empty or false.
 */
internal fun user(name: String) = ReUseUser(name, "", "Germany", "", "", "", false)

/** A fresh account on the stub, registered through the app's own session. */
internal fun registeredSession(name: String = unique("u")): AuthSession = AuthSession(app).also {
    runBlocking { it.register(name, "$name@mail.example", PW, "Germany", "Berlin", "BE", "dog", "Bello", AppLanguage.De) }
}

/** Saves a listing on the stub as the sell screen does (AuthService.saveListing); returns its id. */
internal fun saveOnStub(
    seller: String, title: String, price: Double = 10.0, categoryId: String = "elektronik",
    condition: String = "Gut", country: String = "Germany", id: UUID = UUID.randomUUID(),
    extra: Map<String, Any?> = emptyMap(),
): UUID {
    // Blocks until the stub has stored the listing. Keys in extra replace the base fields, since
    // the right-hand map of + wins on equal keys.
    runBlocking {
        AuthService().saveListing(
            mapOf(
                "id" to "$id", "title" to title, "price" to price, "currency" to "EUR",
                "categoryId" to categoryId, "condition" to condition, "description" to "d",
                "country" to country, "asin" to CurrencyCatalog.generateASIN(), "sellerUsername" to seller,
            ) + extra
        )
    }
    // The id is returned whether it was given or random, because the call's own result is not
    // read.
    return id
}

/** A listing as the server's feed would deliver it. */
internal fun remote(seller: String, title: String, asin: String = CurrencyCatalog.generateASIN(), extra: Map<String, Any> = emptyMap()): Listing =
    AuthService.parseRemoteListing(
        JSONObject(mapOf("id" to "${UUID.randomUUID()}", "title" to title, "asin" to asin, "sellerUsername" to seller) + extra)
    )!!

/** Runs the main looper, where MarketplaceStore's coroutines resume, until [done] holds. */
internal fun idleUntil(done: () -> Boolean) {
    // Sets a 20-second real-time deadline. Each pass runs everything due on the main looper, then
    // sleeps 5 ms so work on other threads can post its results.
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for the main looper" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** A store as MainActivity makes it, once its start-up refresh has brought [id] from the stub. */
internal fun startedStore(current: ReUseUser?, id: UUID): MarketplaceStore = MarketplaceStore(app).also {
    it.syncCurrentUser(current)
    // isLoadingListings must also be false, so the refresh has fully ended and not just merged
    // this listing.
    idleUntil { it.listing(id) != null && !it.isLoadingListings }
}
