package com.example.reuse.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.reuse.auth.DeviceIdentity
import com.example.reuse.l10n.AppLanguage
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.ReUseUser
import com.example.reuse.network.AuthService
import com.example.reuse.network.AuthServiceError
import org.json.JSONObject

/**
 * Source of truth for the signed-in account. Holds the current [ReUseUser],
 * persists it to SharedPreferences, and exposes the login/register entry
 * points backed by [AuthService].
 *
 * Recover-device prompt flow: when login or register reports that the prompt
 * should be asked, the password is kept pending and the prompt is shown (the
 * caller then answers it via [confirmRecoverDevice]).
 */
class AuthSession(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val service = AuthService()

    var user: ReUseUser? by mutableStateOf(null)
        private set

    var isLoggedIn: Boolean by mutableStateOf(false)
        private set

    /** True when the device-recovery prompt should be shown on the next compose. */
    var showRecoverDevicePrompt: Boolean by mutableStateOf(false)

    /** Password held in memory between login/register and confirmRecoverDevice. */
    var pendingPasswordForRecoverPrompt: String? by mutableStateOf(null)

    /** Bumped every time the local session is wiped (see [wipeLocalSession]). */
    var sessionEpoch: Int by mutableIntStateOf(0)
        private set

    /**
     * Falls back to "Other" only when no user is held; a restored user with an empty country
     * yields an empty string.
     */
    val countryFolder: String
        get() = user?.country ?: "Other"

    init {
        // Restore persisted session on cold start so the user lands on the home
        // tabs without re-login.
        prefs.getString(USER_KEY, null)?.let { raw ->
            decodeUser(raw)?.let {
                // The restored user is not re-checked with the server here.
                user = it
                isLoggedIn = true
            }
        }
    }

    // ---- Public API ----

    suspend fun login(username: String, password: String) {
        val (u, promptRecover) = service.login(username, password)
        apply(u, password, promptRecover)
    }

    suspend fun register(
        username: String,
        mail: String,
        password: String,
        country: String,
        city: String,
        region: String,
        securityQuestionKey: String,
        securityAnswer: String,
        language: AppLanguage,
    ) {
        val (u, promptRecover) = service.register(
            username, mail, password, country, city, region,
            securityQuestionKey, securityAnswer, language.rawValue,
        )
        apply(u, password, promptRecover)
    }

    /** Triggered when the user responds to the recover-device prompt. */
    suspend fun confirmRecoverDevice(yes: Boolean) {
        try {
            if (yes) {
                val u = user ?: return
                val pw = pendingPasswordForRecoverPrompt ?: return
                // A failed server call marks nothing locally; the prompt is still cleared below.
                if (runCatching { service.setRecoverDevice(u.username, pw) }.isFailure) return
                // Reads user again after the suspending call, so a session wiped meanwhile stays
                // null rather than being brought back.
                user = user?.copy(
                    hasRecoveryDevice = true,
                    recoverDeviceName = DeviceIdentity.deviceName,
                )
                user?.let(::persist)
            }
        } finally {
            // Runs on every exit, including the early returns when no user or pending password is
            // held or the server call failed, so the prompt never reappears and the password is
            // not kept.
            showRecoverDevicePrompt = false
            pendingPasswordForRecoverPrompt = null
            prefs.edit().remove(PW_KEY).apply()
        }
    }

    /** Manual enrol from the Account screen (no pending-prompt state). */
    suspend fun addRecoveryDevice(password: String) {
        // Throws rather than returning, so callers can show an error when no one is signed in.
        val u = user ?: throw AuthServiceError.Server("not_logged_in")
        // Unlike confirmRecoverDevice, a server failure propagates here; in both the user is left
        // unchanged.
        service.setRecoverDevice(u.username, password)
        user = u.copy(
            hasRecoveryDevice = true,
            recoverDeviceName = DeviceIdentity.deviceName,
        )
        user?.let(::persist)
    }

    suspend fun deleteAccount(password: String) {
        val u = user ?: throw AuthServiceError.Server("not_logged_in")
        // The local session is wiped only after the server call succeeds; on failure it stays
        // intact.
        service.deleteAccount(u.username, password)
        wipeLocalSession()
    }

    suspend fun unlockSecurityQuestion(password: String) {
        val u = user ?: throw AuthServiceError.Server("not_logged_in")
        service.unlockSecurityQuestion(u.username, password)
    }

    suspend fun updateSecurityQuestion(password: String, questionKey: String, answer: String) {
        val u = user ?: throw AuthServiceError.Server("not_logged_in")
        val updated = service.updateSecurityQuestion(u.username, password, questionKey, answer)
        user = updated
        persist(updated)
    }

    /**
     * Sign the user out without hitting the network: clear the in-memory and
     * persisted session. Bumps [sessionEpoch].
     */
    fun logout() {
        wipeLocalSession()
    }

    /** Stores the chosen language on the current user and persists it. */
    fun updateLanguage(language: AppLanguage) {
        val cur = user ?: return
        user = cur.copy(language = language.rawValue)
        user?.let(::persist)
    }

    /** Replace the user with a freshly-fetched copy from the backend. */
    fun applyRemoteUser(refreshed: ReUseUser) {
        user = refreshed
        // Also marks the session as logged in, so a refreshed user restores the signed-in state.
        isLoggedIn = true
        persist(refreshed)
    }

    /** Local half of a sign-out: memory and persisted session. */
    fun wipeLocalSession() {
        user = null
        isLoggedIn = false
        pendingPasswordForRecoverPrompt = null
        showRecoverDevicePrompt = false
        prefs.edit().remove(USER_KEY).remove(PW_KEY).apply()
        // Clear any other stored keys sharing the auth prefix.
        val toRemove = prefs.all.keys.filter { it.startsWith("reuse.auth") }
        val editor = prefs.edit()
        toRemove.forEach(editor::remove)
        editor.apply()
        // Bumped last, so anything reacting to the new epoch already sees the cleared state.
        sessionEpoch++
    }

    // ---- Internal ----

    private fun apply(u: ReUseUser, password: String, promptRecover: Boolean) {
        user = u
        isLoggedIn = true
        // Persisted before the prompt flags are set, so the session survives a restart even if the
        // prompt is never answered.
        persist(u)
        // Persist the account's language when it has one.
        u.language?.let { LocalizationStore.persistRaw(it) }
        // The password stays in memory only when the prompt is requested, and confirmRecoverDevice
        // always clears it.
        if (promptRecover) {
            pendingPasswordForRecoverPrompt = password
            showRecoverDevicePrompt = true
        }
    }

    private fun persist(u: ReUseUser) {
        prefs.edit().putString(USER_KEY, encodeUser(u)).apply()
    }

    companion object {
        private const val PREFS = "reuse"
        private const val USER_KEY = "reuse.auth.user"
        private const val PW_KEY = "reuse.auth.pw.session"

        fun encodeUser(u: ReUseUser): String = JSONObject().apply {
            put("username", u.username)
            put("mail", u.mail)
            put("country", u.country)
            put("city", u.city)
            put("region", u.region)
            put("createdAt", u.createdAt)
            put("hasRecoveryDevice", u.hasRecoveryDevice)
            // Optional fields are written only when present, so decodeUser can tell absent from
            // set.
            u.recoverDeviceName?.let { put("recoverDeviceName", it) }
            u.securityQuestionKey?.let { put("securityQuestionKey", it) }
            u.language?.let { put("language", it) }
            u.rating?.let { put("rating", it) }
            u.reviewCount?.let { put("reviewCount", it) }
            u.accountType?.let { put("accountType", it) }
            u.followerCount?.let { put("followerCount", it) }
            u.avgResponseMinutes?.let { put("avgResponseMinutes", it) }
        }.toString()

        fun decodeUser(raw: String): ReUseUser? = try {
            val obj = JSONObject(raw)
            ReUseUser(
                username = obj.optString("username", ""),
                mail = obj.optString("mail", ""),
                country = obj.optString("country", ""),
                city = obj.optString("city", ""),
                region = obj.optString("region", ""),
                createdAt = obj.optString("createdAt", ""),
                hasRecoveryDevice = obj.optBoolean("hasRecoveryDevice", false),
                recoverDeviceName = obj.optString("recoverDeviceName", "").takeIf { it.isNotEmpty() },
                securityQuestionKey = obj.optString("securityQuestionKey", "").takeIf { it.isNotEmpty() },
                language = obj.optString("language", "").takeIf { it.isNotEmpty() },
                rating = if (obj.has("rating") && !obj.isNull("rating")) obj.optDouble("rating") else null,
                reviewCount = if (obj.has("reviewCount") && !obj.isNull("reviewCount")) obj.optInt("reviewCount") else null,
                accountType = obj.optString("accountType", "").takeIf { it.isNotEmpty() },
                followerCount = if (obj.has("followerCount") && !obj.isNull("followerCount")) obj.optInt("followerCount") else null,
                avgResponseMinutes = if (obj.has("avgResponseMinutes") && !obj.isNull("avgResponseMinutes")) obj.optDouble("avgResponseMinutes") else null,
            )
        } catch (e: Exception) {
            // Any malformed stored JSON yields null, and init then leaves the session signed out.
            null
        }
    }
}
