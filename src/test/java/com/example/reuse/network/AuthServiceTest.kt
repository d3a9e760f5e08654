/*
 * Exercises every AuthService call end to end against a running stub server. Each test registers
 * fresh accounts with random names so runs never collide, then drives one job and checks both the
 * returned objects and the server's error codes. serverError turns an AuthServiceError.Server into
 * its message, so refusals compare as plain strings. numberFromStubLog reads the device-recovery
 * number the stub writes to its log, because the device challenge needs it and no push service
 * delivers it here.
 */
package com.example.reuse.network

import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.example.reuse.auth.DeviceIdentity
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.ListingCondition
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every account, listing, rating and profile job through AuthService against the running stub. */
@RunWith(RobolectricTestRunner::class)
class AuthServiceTest {
    private val api = AuthService()
    private val pw = "secret1"

    /**
     * A UUID without dashes, cut to ten hex characters and appended to the prefix. For example,
     * "pw" gives a 12-character name, far longer than the "ab" that checkUsername calls too_short.
     */
    private fun unique(prefix: String) = prefix + UUID.randomUUID().toString().replace("-", "").take(10)

    /**
     * Uses the server's first security question with the answer Bello, which resetViaSecurity
     * later has to match, and returns the new username.
     */
    private suspend fun register(prefix: String): String {
        val name = unique(prefix)
        val question = api.securityQuestions().first()
        api.register(name, "$name@mail.example", pw, "Germany", "Berlin", "BE", question.key, "Bello", "de")
        return name
    }

    /**
     * Returns the server's error message, or an empty string if it has none. Any other exception
     * propagates. A block that succeeds fails the test, and the return after fail is never reached
     * because fail throws.
     */
    private suspend fun serverError(block: suspend () -> Unit): String {
        try {
            block()
        } catch (e: AuthServiceError.Server) {
            return e.message ?: ""
        }
        fail("expected a server error")
        return ""
    }

    /** No push service: the stub prints the number next to its truststore, in stub.log. */
    private fun numberFromStubLog(username: String): Int {
        // The log sits in the directory of the file named by the javax.net.ssl.trustStore
        // property. The last match is used because each new challenge appends another line for the
        // same user.
        val log = File(System.getProperty("javax.net.ssl.trustStore")!!).parentFile!!.resolve("stub.log")
        val hits = Regex("number for $username is (\\d+)").findAll(log.readText()).toList()
        return hits.last().groupValues[1].toInt()
    }

    @Test
    fun registerThenLogin() = runBlocking {
        val questions = api.securityQuestions()
        // The app shows t("sq.<key>"): every key the server offers must have a text there.
        for (q in questions) assertNotEquals(q.key, LocalizationStore.securityQuestionText(q.key))
        val name = unique("reg")
        val (user, askDevice) = api.register(
            name, "$name@mail.example", pw, "Germany", "Berlin", "BE", questions.first().key, "Bello", "de"
        )
        assertEquals(name, user.username)
        // askDevice is true right after registration because no recovery device is enrolled yet.
        // Once setRecoverDevice has run, login reports false.
        assertTrue(askDevice)
        // locationLabel joins country, region and city with " · " in that order, which differs
        // from the order register takes them.
        assertEquals("Germany · BE · Berlin", user.locationLabel)
        val (again, _) = api.login(name, pw)
        assertEquals("$name@mail.example", again.mail)
        assertEquals(questions.first().key, again.securityQuestionKey)
        assertEquals("de", again.language)
    }

    @Test
    fun wrongPasswordIsRefused() = runBlocking {
        val name = register("pw")
        assertEquals("wrong_password", serverError { api.login(name, "wrong-$pw") })
    }

    @Test
    fun usernameCheck() = runBlocking {
        val name = unique("chk")
        assertEquals(true to "ok", api.checkUsername(name))
        assertEquals(false to "too_short", api.checkUsername("ab"))
        api.register(name, "$name@mail.example", pw, "Germany", "", "", "car", "Bello", "de")
        // The uppercased form of a registered name is still reported as taken, so the check
        // ignores case.
        assertEquals(false to "taken", api.checkUsername(name.uppercase()))
    }

    @Test
    fun lookupAndResetViaSecurityAnswer() = runBlocking {
        val name = register("rec")
        val account = api.lookup("$name@mail.example")
        assertEquals(name, account.username)
        // The mail is masked to the first character of the local part plus three asterisks, and
        // the domain is kept.
        assertEquals("${name.first()}***@mail.example", account.mailMasked)
        assertEquals(api.securityQuestions().first().key, account.securityQuestionKey)
        assertFalse(account.hasRecoveryDevice)
        // A wrong answer leaves the old password in place. After the right answer, only the new
        // password logs in.
        assertEquals("wrong_answer", serverError { api.resetViaSecurity(name, "Rex", "newpass1") })
        api.resetViaSecurity(name, "Bello", "newpass1")
        api.login(name, "newpass1")
        assertEquals("wrong_password", serverError { api.login(name, pw) })
    }

    @Test
    fun deviceChallengeAndVerify() = runBlocking {
        val name = register("dev")
        api.setRecoverDevice(name, pw)
        val (user, askDevice) = api.login(name, pw)
        assertFalse(askDevice)
        assertEquals(DeviceIdentity.deviceName, user.recoverDeviceName)
        val challenge = api.deviceChallenge(name)
        assertEquals(DeviceIdentity.deviceName, challenge.deviceName)
        val number = numberFromStubLog(name)
        // The right number must be among the offered options, and more than one option is offered,
        // so the user has to pick.
        assertTrue(number in challenge.options && challenge.options.size > 1)
        // The challenge token and the right number together set the new password. The login that
        // follows no longer asks about the device.
        api.deviceVerify(challenge.token, number, "newpass2")
        assertFalse(api.login(name, "newpass2").second)
    }

    @Test
    fun saveFetchAndDeleteListing() = runBlocking {
        val seller = register("sel")
        val other = register("oth")
        val id = UUID.randomUUID()
        val country = "Liechtenstein"
        // The body the sell screen sends (ui/sell/PublishListing.kt).
        api.saveListing(
            mapOf(
                "id" to "$id", "title" to "Lampe", "titleEn" to "Lamp", "price" to 12.5, "currency" to "CHF",
                "country" to country, "asin" to "B0TEST$id".take(10), "seller" to seller, "sellerUsername" to seller,
                "categoryId" to "haus-garten", "condition" to ListingCondition.SehrGut.rawValue,
                "description" to "hell", "isNegotiable" to false, "imagesBase64" to listOf("aW1n", "aW1nMg=="),
                "imageThumbBase64" to "dGh1bWI=", "imageMime" to "image/jpeg"
            )
        )
        // The listing has to appear both in the unfiltered feed and in the feed filtered by its
        // country.
        assertTrue(api.fetchListings().any { it.id == id })
        val got = api.fetchListings(country).single { it.id == id }
        assertEquals(12.5, got.price, 0.0)
        assertEquals(seller, got.sellerUsername)
        assertEquals(ListingCondition.SehrGut, got.condition)
        assertEquals("Lamp", got.titleEn)
        assertFalse(got.isNegotiable)
        assertTrue(got.hasImage)
        // The image strings come back through fetchListingImage by id and country, in the order
        // they were sent.
        val image = api.fetchListingImage("$id", country)
        assertEquals(listOf("aW1n", "aW1nMg=="), image.imagesBase64)
        assertEquals("dGh1bWI=", image.imageThumbBase64)
        // Deleting needs the seller's username. Another user gets not_seller, and the listing
        // stays until the seller deletes it.
        assertEquals("not_seller", serverError { api.deleteListing("$id", country, other) })
        api.deleteListing("$id", country, seller)
        assertTrue(api.fetchListings(country).none { it.id == id })
    }

    @Test
    fun ratingRefreshesProfile() = runBlocking {
        val target = register("tgt")
        val rater = register("rtr")
        api.addRating(target, rater, 4.0, "Pfleglich", "gern wieder", "B0AAA")
        val refreshed = api.addRating(target, rater, 5.0, "Gut nachhaltig", "top", "B0BBB")
        // Ratings of 4 and 5 average to 4.5. The returned profile lists both ratings in the order
        // they were added, each with its asin.
        assertEquals(4.5, refreshed.rating, 1e-9)
        assertEquals(2, refreshed.reviewCount)
        assertEquals(listOf("B0AAA", "B0BBB"), refreshed.bewertungen.map { it.listingAsin })
        // The response time is stored as given. The fetched profile carries the same bewertungen
        // that addRating returned, with the rater as fromUsername.
        api.syncResponseTime(target, 12.5)
        val profile = api.fetchUserProfile(target)
        assertEquals(refreshed.bewertungen, profile.bewertungen)
        assertEquals(12.5, profile.avgResponseMinutes!!, 0.0)
        assertEquals(rater, profile.bewertungen.first().fromUsername)
    }

    @Test
    fun followCountsEachFollowerOnce() = runBlocking {
        val target = register("fol")
        val fan = register("fan")
        // A second follow by the same user leaves followerCount at 1, both in the returned value
        // and in the fetched profile.
        assertEquals(1, api.follow(target, fan).followerCount)
        assertEquals(1, api.follow(target, fan).followerCount)
        assertEquals(1, api.fetchUserProfile(target).followerCount)
    }

    @Test
    fun accountTypeNeedsPassword() = runBlocking {
        val name = register("biz")
        // A wrong password refuses the change. The right one sets isBusiness, and the fetched
        // profile keeps it.
        assertEquals("wrong_password", serverError { api.setAccountType(name, "nope-$pw", "business") })
        assertTrue(api.setAccountType(name, pw, "business").isBusiness)
        assertTrue(api.fetchUserProfile(name).isBusiness)
    }

    @Test
    fun otherDeviceIsNotPermitted() = runBlocking {
        val name = register("dnp")
        api.setRecoverDevice(name, pw)
        val deviceName = DeviceIdentity.deviceName
        // The first unlock runs while ANDROID_ID still matches the enrolled device. After
        // ANDROID_ID is replaced, unlock and delete are refused with the device name captured
        // before the change.
        api.unlockSecurityQuestion(name, pw)
        val resolver = ApplicationProvider.getApplicationContext<android.content.Context>().contentResolver
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, unique("other-"))
        assertEquals("device_not_permitted:$deviceName", serverError { api.unlockSecurityQuestion(name, pw) })
        assertEquals("device_not_permitted:$deviceName", serverError { api.deleteAccount(name, pw) })
        // Login still works from the other device; only the guarded account jobs are refused.
        assertEquals(name, api.login(name, pw).first.username)
    }
}
