/*
 * Wraps the ReUse HTTP API as suspend functions. Each endpoint builds a body map or query map,
 * sends it through post or get, and decodes the returned JSONObject into model types. Both
 * transports switch to Dispatchers.IO and use NetworkBudget's shared client and size limits, then
 * hand off to execute or executeGet, which turn every failure into an AuthServiceError. POST
 * replies are checked for an ok flag and error fields, while GET replies fail only on HTTP status
 * or unparsable JSON. The decoders fill absent fields with defaults and fail only when a required
 * nested object is missing.
 */
package com.example.reuse.network

import com.example.reuse.auth.DeviceIdentity
import com.example.reuse.config.ReUseAPIConfig
import com.example.reuse.model.AuthLookupAccount
import com.example.reuse.model.CategoryCatalog
import com.example.reuse.model.Listing
import com.example.reuse.model.ListingCondition
import com.example.reuse.model.PublicUserProfile
import com.example.reuse.model.ReUseUser
import com.example.reuse.model.SecurityQuestion
import com.example.reuse.model.UserRatingEntry
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client fuer die ReUse-API.
 * Nutzt [NetworkBudget.client].
 */
@Suppress("UNCHECKED_CAST")
class AuthService {

    /**
     * Built once and reused by post for every request body.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    // ---- Response-Modelle
    data class ListingImagePayload(
        val imageBase64: String,
        val imagesBase64: List<String>,
        val imageThumbBase64: String
    )

    /**
     * Result of step one of device recovery; deviceVerify later needs the token and one of the
     * options values.
     */
    data class DeviceChallengeResult(
        val token: String,
        val options: List<Int>,
        val deviceName: String
    )

    /**
     * Joins base and path with exactly one slash: trailing slashes on the base are stripped and a
     * single leading slash on the path is dropped, so base "B/" with path "/api/x" gives
     * "B/api/x".
     */
    private fun makeURL(path: String): String {
        val base = ReUseAPIConfig.baseURL.trimEnd('/')
        val p = if (path.startsWith("/")) path.drop(1) else path
        return "$base/$p"
    }

    /** Wirft sperrige Payloads frueh. */
    private suspend fun post(path: String, body: Map<String, Any?>): JSONObject = withContext(Dispatchers.IO) {
        // The budget's LimitError is rewrapped as PayloadTooLarge, so callers of the endpoints
        // only ever see AuthServiceError, and no request is built when encoding is refused.
        val bytes = try {
            NetworkBudget.encodeJSONBody(body)
        } catch (e: NetworkBudget.LimitError) {
            throw AuthServiceError.PayloadTooLarge(e.message ?: e.toString())
        }
        val request = Request.Builder()
            .url(makeURL(path))
            .post(bytes.toRequestBody(jsonMedia))
            .header("Content-Type", "application/json")
            .build()
        // execute blocks on the OkHttp call, which is why post wraps everything in
        // withContext(Dispatchers.IO).
        execute(request)
    }

    private suspend fun get(path: String, query: Map<String, String> = emptyMap()): JSONObject = withContext(Dispatchers.IO) {
        val builder = makeURL(path).toHttpUrl().newBuilder()
        // addQueryParameter percent-encodes keys and values, so a username with spaces or symbols
        // arrives intact; an empty map adds no query string at all.
        for ((k, v) in query) builder.addQueryParameter(k, v)
        val request = Request.Builder().url(builder.build()).get().build()
        // GET replies go to executeGet, which never looks at an ok flag, error code or message in
        // the body.
        executeGet(request)
    }

    /**
     * The use block closes the response on every exit path, including the throws inside it.
     */
    private fun execute(req: Request): JSONObject {
        return try {
            NetworkBudget.client.newCall(req).execute().use { resp ->
                val data = resp.body?.bytes() ?: ByteArray(0)
                try {
                    // The received-size limit is checked after the whole body has been read into
                    // memory but before any JSON parsing.
                    NetworkBudget.enforceRX(data)
                } catch (e: NetworkBudget.LimitError) {
                    throw AuthServiceError.PayloadTooLarge(e.message ?: e.toString())
                }
                val obj = try {
                    // An empty or non-JSON body decodes to an empty object rather than failing. A
                    // bare success reply therefore yields {}, and a non-JSON error page still
                    // reaches the status check below.
                    if (data.isEmpty()) JSONObject() else JSONObject(String(data, Charsets.UTF_8))
                } catch (_: Exception) {
                    JSONObject()
                }
                // A reply fails on HTTP 400 or above, or on a body whose ok field is present and
                // false. A 2xx body without an ok field counts as success.
                if (resp.code >= 400 || (obj.has("ok") && !obj.optBoolean("ok"))) {
                    // The error code comes from the error field if present, otherwise from the
                    // status. For example, an HTTP 500 with body {} gives error_500.
                    val err = obj.opt("error")?.toString() ?: "error_${resp.code}"
                    val message = obj.optString("message", "")
                    // A non-empty message takes priority over every error code, so the code itself
                    // is not reported in that case.
                    if (message.isNotEmpty()) throw AuthServiceError.Server(message)
                    val recoverName = obj.optString("recoverDeviceName", "")
                    // Only this code, and only with a recoverDeviceName, is folded into one
                    // string. For example, device_not_permitted:Tablet, which callers can split at
                    // the first colon.
                    if (err == "device_not_permitted" && recoverName.isNotEmpty()) {
                        throw AuthServiceError.Server("device_not_permitted:$recoverName")
                    }
                    throw AuthServiceError.Server(err)
                }
                obj
            }
        } catch (e: AuthServiceError) {
            throw e
        } catch (_: Exception) {
            throw AuthServiceError.Network
        }
    }

    /**
     * Counterpart of execute for GET replies: no ok or error-field handling, and stricter parsing.
     */
    private fun executeGet(req: Request): JSONObject {
        return try {
            NetworkBudget.client.newCall(req).execute().use { resp ->
                val data = resp.body?.bytes() ?: ByteArray(0)
                try {
                    NetworkBudget.enforceRX(data)
                } catch (e: NetworkBudget.LimitError) {
                    throw AuthServiceError.PayloadTooLarge(e.message ?: e.toString())
                }
                // Any status of 400 or above maps to Network whatever the body says, so server
                // error codes from GET endpoints never reach callers.
                if (resp.code >= 400) throw AuthServiceError.Network
                try {
                    // Unlike execute, an empty or non-JSON body here is a Decode error rather than
                    // an empty object.
                    JSONObject(String(data, Charsets.UTF_8))
                } catch (_: Exception) {
                    throw AuthServiceError.Decode
                }
            }
        } catch (e: AuthServiceError) {
            throw e
        } catch (_: Exception) {
            throw AuthServiceError.Network
        }
    }

    // ---- Endpoints
    /** Username frei/gueltig? -> (available, reason) */
    suspend fun checkUsername(username: String): Pair<Boolean, String> {
        val json = get("api/reuse/check-username", mapOf("username" to username))
        val available = json.optBoolean("available", false)
        // The reason falls back on available, so a reply containing only available=false yields
        // (false, "taken"), and available=true alone yields (true, "ok").
        val reason = json.optString("reason", if (available) "ok" else "taken")
        return available to reason
    }

    suspend fun countries(): List<String> {
        val json = get("api/reuse/countries")
        // A reply without a countries array gives an empty list instead of an error.
        val arr = json.optJSONArray("countries") ?: return emptyList()
        return (0 until arr.length()).map { arr.getString(it) }
    }

    suspend fun securityQuestions(): List<SecurityQuestion> {
        val json = get("api/reuse/security-questions")
        val arr = json.optJSONArray("questions") ?: return emptyList()
        val out = mutableListOf<SecurityQuestion>()
        for (i in 0 until arr.length()) {
            // Non-object entries are skipped, and entries missing either key or text are dropped,
            // so the result can be shorter than the server array.
            val item = arr.optJSONObject(i) ?: continue
            val key = item.optString("key", "")
            val text = item.optString("text", "")
            if (key.isNotEmpty() && text.isNotEmpty()) out.add(SecurityQuestion(key, text))
        }
        return out
    }

    /** Returns user + askRecoverDevice flag. */
    suspend fun register(
        username: String,
        mail: String,
        password: String,
        country: String,
        city: String,
        region: String,
        securityQuestionKey: String,
        securityAnswer: String,
        language: String
    ): Pair<ReUseUser, Boolean> {
        // The three DeviceIdentity values are appended to the user's fields, the same as in login
        // and setRecoverDevice.
        val json = post(
            "api/reuse/register",
            mapOf(
                "username" to username,
                "mail" to mail,
                "password" to password,
                "country" to country,
                "city" to city,
                "region" to region,
                "securityQuestionKey" to securityQuestionKey,
                "securityAnswer" to securityAnswer,
                "language" to language,
                "hardwareId" to DeviceIdentity.hardwareId,
                "deviceName" to DeviceIdentity.deviceName,
                "deviceModel" to DeviceIdentity.deviceModel
            )
        )
        // decodeUser throws Decode when user is absent or not an object. askRecoverDevice is false
        // when the key is missing.
        return decodeUser(json.opt("user")) to json.optBoolean("askRecoverDevice", false)
    }

    suspend fun login(username: String, password: String): Pair<ReUseUser, Boolean> {
        val json = post(
            "api/reuse/login",
            mapOf(
                "username" to username,
                "password" to password,
                "hardwareId" to DeviceIdentity.hardwareId,
                "deviceName" to DeviceIdentity.deviceName,
                "deviceModel" to DeviceIdentity.deviceModel
            )
        )
        return decodeUser(json.opt("user")) to json.optBoolean("askRecoverDevice", false)
    }

    /**
     * The reply body is discarded; success means only that post did not throw.
     */
    suspend fun setRecoverDevice(username: String, password: String) {
        post(
            "api/reuse/recover-device/set",
            mapOf(
                "username" to username,
                "password" to password,
                "hardwareId" to DeviceIdentity.hardwareId,
                "deviceName" to DeviceIdentity.deviceName,
                "deviceModel" to DeviceIdentity.deviceModel
            )
        )
    }

    /**
     * Unlike login, only hardwareId is sent from DeviceIdentity, without deviceName or
     * deviceModel.
     */
    suspend fun deleteAccount(username: String, password: String) {
        post(
            "api/reuse/account/delete",
            mapOf(
                "username" to username,
                "password" to password,
                "hardwareId" to DeviceIdentity.hardwareId
            )
        )
    }

    suspend fun unlockSecurityQuestion(username: String, password: String) {
        post(
            "api/reuse/security-question/unlock",
            mapOf(
                "username" to username,
                "password" to password,
                "hardwareId" to DeviceIdentity.hardwareId
            )
        )
    }

    suspend fun updateSecurityQuestion(
        username: String,
        password: String,
        questionKey: String,
        answer: String
    ): ReUseUser {
        val json = post(
            "api/reuse/security-question/update",
            mapOf(
                "username" to username,
                "password" to password,
                "hardwareId" to DeviceIdentity.hardwareId,
                "securityQuestionKey" to questionKey,
                "securityAnswer" to answer
            )
        )
        return decodeUser(json.opt("user"))
    }

    // ---- Recovery
    suspend fun lookup(query: String): AuthLookupAccount {
        // This lookup is a POST, so server errors and messages surface through execute. A
        // successful reply without an account object is treated as Decode.
        val json = post("api/reuse/recovery/lookup", mapOf("query" to query))
        val acc = json.optJSONObject("account") ?: throw AuthServiceError.Decode
        return AuthLookupAccount(
            username = acc.optString("username", ""),
            mailMasked = acc.optString("mailMasked", ""),
            hasRecoveryDevice = acc.optBoolean("hasRecoveryDevice", false),
            recoverDeviceName = acc.optStringOrNull("recoverDeviceName"),
            securityQuestionKey = acc.optStringOrNull("securityQuestionKey"),
            securityQuestionText = acc.optStringOrNull("securityQuestionText")
        )
    }

    suspend fun resetViaSecurity(username: String, answer: String, newPassword: String) {
        // newPasswordConfirm always equals newPassword here, so any mismatch check has to happen
        // before this call.
        post(
            "api/reuse/recovery/security",
            mapOf(
                "username" to username,
                "securityAnswer" to answer,
                "newPassword" to newPassword,
                "newPasswordConfirm" to newPassword
            )
        )
    }

    /** Step 1 of device recovery: request the challenge token and options. */
    suspend fun deviceChallenge(username: String): DeviceChallengeResult {
        val json = post("api/reuse/recovery/device/challenge", mapOf("username" to username))
        val token = json.optString("token", "")
        // A missing options array yields an empty list, and a missing token yields an empty
        // string; neither is rejected here.
        val arr = json.optJSONArray("options")
        val options = if (arr != null) (0 until arr.length()).map { arr.getInt(it) } else emptyList()
        // Falls back to the literal "Device" when the reply has no recoverDeviceName.
        val deviceName = json.optString("recoverDeviceName", "Device")
        return DeviceChallengeResult(token, options, deviceName)
    }

    /** Step 2: prove possession with the verification number, set new password. */
    suspend fun deviceVerify(token: String, selected: Int, newPassword: String) {
        // Sends the challenge token together with the number chosen from the options, plus this
        // device's hardwareId and the new password twice.
        post(
            "api/reuse/recovery/device/verify",
            mapOf(
                "token" to token,
                "hardwareId" to DeviceIdentity.hardwareId,
                "selectedNumber" to selected,
                "newPassword" to newPassword,
                "newPasswordConfirm" to newPassword
            )
        )
    }

    // ---- Listings
    suspend fun saveListing(listing: Map<String, Any?>) {
        post("api/reuse/listing", listing)
    }

    suspend fun saveListing(listing: JSONObject) {
        // Converts to a plain map first, so both overloads go through the same NetworkBudget
        // encoding and size check in post.
        post("api/reuse/listing", listing.toMap())
    }

    suspend fun fetchListings(country: String? = null): List<Listing> {
        val query = mutableMapOf<String, String>()
        // Both null and empty country leave the parameter out entirely, so the request carries no
        // query string.
        if (!country.isNullOrEmpty()) query["country"] = country
        val json = get("api/reuse/listings", query)
        val arr = json.optJSONArray("listings") ?: return emptyList()
        val out = mutableListOf<Listing>()
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            // Entries that parseRemoteListing rejects (a missing or non-UUID id) are skipped
            // without error.
            parseRemoteListing(item)?.let { out.add(it) }
        }
        return out
    }

    suspend fun deleteListing(id: String, country: String, sellerUsername: String = "") {
        val payload = mutableMapOf<String, Any?>("id" to id, "country" to country)
        // sellerUsername is only sent when non-empty, so the default argument leaves the key out
        // of the body.
        if (sellerUsername.isNotEmpty()) payload["sellerUsername"] = sellerUsername
        post("api/reuse/listing/delete", payload)
    }

    // ---- Profile / Rating
    suspend fun fetchUserProfile(username: String): PublicUserProfile {
        val json = get("api/reuse/user/profile", mapOf("username" to username))
        // Because this goes through get, an HTTP error arrives as Network and a missing profile as
        // Decode.
        val p = json.optJSONObject("profile") ?: throw AuthServiceError.Decode
        return decodePublicProfile(p)
    }

    /** Returns the refreshed profile. */
    suspend fun addRating(
        targetUsername: String,
        fromUsername: String,
        stars: Double,
        tag: String,
        text: String,
        listingAsin: String
    ): PublicUserProfile {
        val json = post(
            "api/reuse/rating/add",
            mapOf(
                "targetUsername" to targetUsername,
                "fromUsername" to fromUsername,
                "stars" to stars,
                "tag" to tag,
                "text" to text,
                "listingAsin" to listingAsin
            )
        )
        // The returned profile is decoded the same way as fetchUserProfile; a reply without it is
        // Decode.
        val p = json.optJSONObject("profile") ?: throw AuthServiceError.Decode
        return decodePublicProfile(p)
    }

    /** Sets the account type. Returns the updated self user. */
    suspend fun setAccountType(username: String, password: String, type: String): ReUseUser {
        val json = post(
            "api/reuse/account/type",
            mapOf("username" to username, "password" to password, "accountType" to type)
        )
        // Same decoding rules as login: a missing user object throws Decode.
        return decodeUser(json.opt("user"))
    }

    /** Follows the target user. Returns the target's public profile. */
    suspend fun follow(targetUsername: String, fromUsername: String): PublicUserProfile {
        val json = post(
            "api/reuse/follow",
            mapOf("targetUsername" to targetUsername, "fromUsername" to fromUsername)
        )
        // Returns the profile object from the reply; a missing profile throws Decode, as in
        // addRating.
        val p = json.optJSONObject("profile") ?: throw AuthServiceError.Decode
        return decodePublicProfile(p)
    }

    suspend fun syncResponseTime(username: String, avgMinutes: Double) {
        // The reply is ignored; only a thrown error signals failure.
        post(
            "api/reuse/stats/response-time",
            mapOf("username" to username, "avgResponseMinutes" to avgMinutes)
        )
    }

    /** Fehlendes Bild nachladen. */
    suspend fun fetchListingImage(id: String, country: String): ListingImagePayload {
        val json = get("api/reuse/listing/image", mapOf("id" to id, "country" to country))
        // A present imagesBase64 array wins even when empty, and its empty strings are dropped.
        // The single imageBase64 field counts only when the array key is absent.
        val images = if (json.optJSONArray("imagesBase64") != null) {
            val arr = json.getJSONArray("imagesBase64")
            (0 until arr.length()).mapNotNull { arr.optString(it, "").ifEmpty { null } }
        } else {
            val single = json.optString("imageBase64", "")
            if (single.isNotEmpty()) listOf(json.getString("imageBase64")) else emptyList()
        }
        val thumb = json.optString("imageThumbBase64", "")
        // first falls back to imageBase64 when no array images survived, so it can be non-empty
        // while images is empty. For example, imagesBase64 [] together with a set imageBase64.
        val first = images.firstOrNull() ?: json.optString("imageBase64", "")
        return ListingImagePayload(first, images, thumb)
    }

    // ---------- Decoding ----------
    private fun decodeUser(value: Any?): ReUseUser {
        // Takes Any? because callers pass json.opt, which is null for a missing key. Anything
        // other than a JSONObject, including JSONObject.NULL, throws Decode.
        val o = value as? JSONObject ?: throw AuthServiceError.Decode
        // Plain strings default to empty, while optional numbers use the strict helpers, so an
        // absent rating stays null instead of becoming 0.
        return ReUseUser(
            username = o.optString("username", ""),
            mail = o.optString("mail", ""),
            country = o.optString("country", ""),
            city = o.optString("city", ""),
            region = o.optString("region", ""),
            createdAt = o.optString("createdAt", ""),
            hasRecoveryDevice = o.optBoolean("hasRecoveryDevice", false),
            recoverDeviceName = o.optStringOrNull("recoverDeviceName"),
            securityQuestionKey = o.optStringOrNull("securityQuestionKey"),
            language = o.optStringOrNull("language"),
            rating = o.optDoubleOrNull("rating"),
            reviewCount = o.optIntOrNull("reviewCount"),
            accountType = o.optStringOrNull("accountType"),
            followerCount = o.optIntOrNull("followerCount"),
            avgResponseMinutes = o.optDoubleOrNull("avgResponseMinutes")
        )
    }

    private fun decodePublicProfile(dict: JSONObject): PublicUserProfile {
        // Rating entries that are not objects are skipped; missing fields inside an entry become
        // 0.0 or empty strings.
        val bewertungen = mutableListOf<UserRatingEntry>()
        dict.optJSONArray("bewertungen")?.let { arr ->
            for (i in 0 until arr.length()) {
                val b = arr.optJSONObject(i) ?: continue
                bewertungen += UserRatingEntry(
                    stars = b.optDouble("stars", 0.0),
                    tag = b.optString("tag", ""),
                    text = b.optString("text", ""),
                    fromUsername = b.optString("fromUsername", ""),
                    listingAsin = b.optString("listingAsin", ""),
                    createdAt = b.optString("createdAt", "")
                )
            }
        }
        // Unlike decodeUser, rating and reviewCount default to 0.0 and 0 here. followerCount,
        // avgResponseMinutes and listingCount stay null when absent.
        return PublicUserProfile(
            username = dict.optString("username", ""),
            mail = dict.optStringOrNull("mail"),
            country = dict.optString("country", ""),
            city = dict.optString("city", ""),
            region = dict.optString("region", ""),
            createdAt = dict.optString("createdAt", ""),
            rating = dict.optDouble("rating", 0.0),
            reviewCount = dict.optInt("reviewCount", 0),
            bewertungen = bewertungen,
            language = dict.optStringOrNull("language"),
            accountType = dict.optStringOrNull("accountType"),
            followerCount = dict.optIntOrNull("followerCount"),
            avgResponseMinutes = dict.optDoubleOrNull("avgResponseMinutes"),
            listingCount = dict.optIntOrNull("listingCount")
        )
    }

    companion object {
        /** Wandelt die Listing-JSON vom Server in ein lokales [Listing]. */
        fun parseRemoteListing(dict: JSONObject): Listing? {
            // A missing id or one that is not a valid UUID string makes the whole listing null,
            // which fetchListings then skips.
            val idRaw = dict.opt("id") ?: return null
            val id: UUID = try {
                UUID.fromString(idRaw.toString())
            } catch (_: Exception) {
                return null
            }

            val title = dict.opt("title")?.toString() ?: ""
            val priceRaw = dict.opt("price")
            // price accepts a JSON number or a numeric string such as "12.5". Anything else,
            // including "abc", becomes 0.0.
            val price = when (priceRaw) {
                is Number -> priceRaw.toDouble()
                is String -> priceRaw.toDoubleOrNull() ?: 0.0
                else -> 0.0
            }

            // Absent keys fall back to fixed defaults for currency, category, condition,
            // description and country.
            val currency = dict.opt("currency")?.toString() ?: "EUR"
            val categoryId = dict.opt("categoryId")?.toString() ?: "elektronik"
            val conditionRaw = dict.opt("condition")?.toString() ?: ListingCondition.Gut.rawValue
            val condition = ListingCondition.fromRaw(conditionRaw)
            val description = dict.opt("description")?.toString() ?: ""
            val country = dict.opt("country")?.toString() ?: "Other"

            // sellerUsername takes precedence over seller; whichever key exists wins, even if its
            // value turns out empty.
            val seller = when {
                dict.has("sellerUsername") -> dict.opt("sellerUsername")?.toString() ?: ""
                dict.has("seller") -> dict.opt("seller")?.toString() ?: ""
                else -> ""
            }

            val asin = (dict.opt("asin")?.toString() ?: "").trim()
            // isNegotiable defaults to true and shippingAvailable to false when their keys are
            // absent.
            val negotiable = if (dict.has("isNegotiable")) dict.optBoolean("isNegotiable") else true
            val shipping = if (dict.has("shippingAvailable")) dict.optBoolean("shippingAvailable") else false
            val node = CategoryCatalog.node(categoryId)
            // An unknown categoryId, for which node returns null, or a node without a symbol falls
            // back to "tag".
            val symbol = node?.resolvedSymbol ?: "tag"

            // Bilder
            val images = mutableListOf<String>()
            // Same image rule as fetchListingImage: a present array, even an empty one, replaces
            // the single imageBase64 field.
            if (dict.optJSONArray("imagesBase64") != null) {
                val arr = dict.getJSONArray("imagesBase64")
                for (i in 0 until arr.length()) {
                    val s = arr.optString(i, "")
                    if (s.isNotEmpty()) images += s
                }
            } else {
                val single = dict.optString("imageBase64", "")
                if (single.isNotEmpty()) images += dict.getString("imageBase64")
            }
            val thumb = dict.optString("imageThumbBase64", "")
            val mime = dict.optString("imageMime", "")
            // An explicit hasImage flag wins. Otherwise a listing with no inline images still
            // counts as having one when a thumbnail exists or the mime starts with image/. For
            // example, mime image/jpeg with no data gives true.
            val hasImage = when {
                dict.has("hasImage") -> dict.optBoolean("hasImage")
                images.isEmpty() -> (thumb.isNotEmpty()) || mime.startsWith("image/")
                else -> true
            }

            // Datum: savedAt "yyyy-MM-dd HH:mm:ss"
            val savedAtStr = dict.optString("savedAt", "")
            // A new formatter is built on each call; SimpleDateFormat instances are not
            // thread-safe, and this companion function has no lock.
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            // A missing savedAt, or a parse that returns null, falls back to the current time.
            val savedAt = (if (savedAtStr.isNotEmpty()) fmt.parse(savedAtStr) else null) ?: Date()
            // The expiry is savedAt plus 30 calendar days at the same clock time. For example, day
            // 10 of a 31-day month ends on day 9 of the next month.
            val expiryCal = Calendar.getInstance().apply {
                time = savedAt
                add(Calendar.DAY_OF_YEAR, 30)
            }
            val expiresAt = expiryCal.time

            // The location reads "seller · country", or just the country when the seller is empty.
            // For example, "seller1 · Germany".
            val sub = listOfNotNull(seller.ifEmpty { null }, country).joinToString(" \u00B7 ")

            // Every parsed listing gets this same fixed tint list.
            val hues = listOf(0.35, 0.62, 0.98)

            // Empty title and description get display placeholders, but the per-language fields
            // below fall back to the raw, possibly empty, values. sellerId is a fresh random UUID
            // on each parse, so it never matches between two parses of the same listing.
            return Listing(
                id = id,
                title = if (title.isEmpty()) "Anzeige" else title,
                price = price,
                currency = currency,
                categoryId = categoryId,
                condition = condition,
                description = if (description.isEmpty()) "\u2014" else description,
                location = sub,
                createdAt = savedAt,
                endsAt = expiresAt,
                imageSymbol = symbol,
                imageTint = hues,
                imageURL = "",
                sellerId = UUID.randomUUID(),
                isNegotiable = negotiable,
                shippingAvailable = shipping,
                viewCount = 0,
                isRefurbished = condition == ListingCondition.Refurbished, // verifiziert = refurbished
                asin = if (asin.isEmpty()) "UNKNOWN" else asin,
                country = country,
                sellerUsername = seller,
                titleDe = optTrimmed(dict, "titleDe").ifEmpty { title },
                titleEn = optTrimmed(dict, "titleEn").ifEmpty { title },
                titleEs = optTrimmed(dict, "titleEs").ifEmpty { title },
                descriptionDe = optTrimmed(dict, "descriptionDe").ifEmpty { description },
                descriptionEn = optTrimmed(dict, "descriptionEn").ifEmpty { description },
                descriptionEs = optTrimmed(dict, "descriptionEs").ifEmpty { description },
                sourceLanguage = optTrimmed(dict, "sourceLanguage").ifEmpty { "de" },
                imageBase64 = images.firstOrNull() ?: "",
                imagesBase64 = images,
                imageThumbBase64 = thumb,
                hasImage = hasImage
            )
        }

        private fun optTrimmed(dict: JSONObject, key: String): String {
            // toString keeps non-string values usable as text, so the number 42 becomes "42". An
            // absent key gives an empty string, letting ifEmpty supply the fallback.
            val v = dict.opt(key)?.toString() ?: ""
            return v.trim()
        }
    }
}

// ─── Strict JSON helpers ───────────────────────────────────────────────────

/** JSONObject.opt() returns JSONObject.NULL for null values — useless for
 *  distinguishing "absent" vs "null". These helpers treat NULL as absent. */
private fun JSONObject.optStringOrNull(key: String): String? =
    if (!has(key) || isNull(key)) null else optString(key, "").takeIf { it.isNotEmpty() }

/**
 * A present but non-numeric value still yields a result here, not null.
 */
private fun JSONObject.optDoubleOrNull(key: String): Double? =
    if (!has(key) || isNull(key)) null else optDouble(key)

/**
 * A present but non-numeric value yields 0 here, not null.
 */
private fun JSONObject.optIntOrNull(key: String): Int? =
    if (!has(key) || isNull(key)) null else optInt(key)

/** Convert a JSONObject to a regular Map. */
private fun JSONObject.toMap(): Map<String, Any?> {
    // Keys whose value is JSON null are kept, mapped to Kotlin null.
    val out = mutableMapOf<String, Any?>()
    // Nested objects and arrays are converted recursively, so post receives plain Kotlin maps and
    // lists to encode.
    keys().forEach { k ->
        out[k] = when (val v = get(k)) {
            JSONObject.NULL -> null
            is JSONObject -> v.toMap()
            is JSONArray -> (0 until v.length()).map { i ->
                when (val item = v.get(i)) {
                    is JSONObject -> item.toMap()
                    // Null array slots stay as null so indexes match the source array.
                    JSONObject.NULL -> null
                    else -> item
                }
            }
            else -> v
        }
    }
    return out
}
