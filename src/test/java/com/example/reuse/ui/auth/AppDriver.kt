/*
 * Shared helpers that let UI tests run the real MainActivity against the stub server. They create
 * fresh accounts, persist a sign-in, set the device id, launch the app in a chosen language, and
 * wrap Compose interactions in waits. Every launched ActivityScenario is kept in a file-level list
 * that appTestRule closes and empties after each test. Launches therefore have to go through
 * launchApp for that cleanup to happen.
 */
package com.example.reuse.ui.auth

import android.provider.Settings
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.example.reuse.MainActivity
import com.example.reuse.data.AuthSession
import com.example.reuse.data.app
import com.example.reuse.l10n.AppLanguage
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.network.AuthService
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain

/** Drives the real app (MainActivity, its store and session) against the running stubs/ server. */
internal const val PW = "secret1"

/**
 * The first eight characters of a UUID contain no dash, and they differ from run to run.
 */
internal fun uniqueName(prefix: String = "u") = prefix + UUID.randomUUID().toString().take(8)

/**
 * Returns only the user from register's pair, dropping the device flag.
 */
internal fun registerOnStub(name: String, question: String = "car", answer: String = "Blue") = runBlocking {
    AuthService().register(name, "$name@example.org", PW, "Germany", "Berlin", "Berlin", question, answer, "en").first
}

/** Persists a signed-in session, as a sign-in in an earlier run of the app would have. */
internal fun signIn(name: String) = runBlocking { AuthSession(app).login(name, PW) }

/**
 * Tests call this to present the app as a new or different device.
 */
internal fun setAndroidId(id: String) = Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, id)

/**
 * Shared by every test in the process. appTestRule empties it after each test.
 */
private val launched = mutableListOf<ActivityScenario<MainActivity>>()

internal fun launchApp(language: AppLanguage = AppLanguage.En): ActivityScenario<MainActivity> {
    // The language is applied before launch, so the app's first screen already uses it.
    LocalizationStore.applyLanguage(language)
    return ActivityScenario.launch(MainActivity::class.java).also { launched += it }
}

/** Wraps a test's Compose rule: the activities the test launched are closed before that rule ends. */
internal fun appTestRule(compose: ComposeTestRule): RuleChain =
    RuleChain.outerRule(compose).around(object : ExternalResource() {
        override fun after() {
            launched.forEach { it.close() }
            launched.clear()
        }
    })

/**
 * Waits up to 20 seconds, because many screens wait on server replies.
 */
internal fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * Scrolling fails for nodes outside a scrollable container; runCatching ignores that failure so
 * the action still runs.
 */
private fun SemanticsNodeInteraction.scrolled() = apply { runCatching { performScrollTo() } }

internal fun ComposeTestRule.press(text: String, substring: Boolean = false) {
    waitForText(text, substring)
    // The first match is clicked, and waitForIdle lets the resulting recomposition settle before
    // the next step.
    onAllNodesWithText(text, substring)[0].scrolled().performClick()
    waitForIdle()
}

internal fun ComposeTestRule.type(label: String, value: String, index: Int = 0) {
    // Only editable nodes count, so a label that also appears as plain text is never typed into.
    // index chooses among several fields with the same label, and performTextReplacement
    // overwrites any earlier text.
    waitUntil(20_000) { onAllNodes(hasText(label) and hasSetTextAction()).fetchSemanticsNodes().size > index }
    onAllNodes(hasText(label) and hasSetTextAction())[index].scrolled().performTextReplacement(value)
}

/** The stub prints each device-recovery number to its log, beside its truststore. */
internal fun stubRecoveryNumbers(username: String): List<Int> {
    val log = File(File(System.getProperty("javax.net.ssl.trustStore")!!).parentFile, "stub.log")
    // Every line is scanned and only this user's matches are kept, in log order, so the last entry
    // is the newest number.
    return log.readLines().mapNotNull { line ->
        Regex("number for (\\S+) is (\\d+)").find(line)?.takeIf { it.groupValues[1] == username }?.groupValues?.get(2)?.toInt()
    }
}
