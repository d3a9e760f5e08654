/*
 * Draws the settings page: choices that apply at once, account forms that need the password, and
 * read-only history lists from the marketplace store. Each account form keeps its own remembered
 * input, busy flag and result text. It passes those state holders to a suspend function launched
 * in the composable's coroutine scope, which can read and write them. The security-question form
 * runs in two steps: a password unlocks it, then the question list loads and a new question and
 * answer are saved. Account deletion runs only after a confirmation dialog.
 */
package com.example.reuse.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.reuse.data.AppBackgroundMode
import com.example.reuse.data.AppWallpaper
import com.example.reuse.data.AuthSession
import com.example.reuse.l10n.AppLanguage
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.ReUseUser
import com.example.reuse.model.SecurityQuestion
import com.example.reuse.network.AuthService
import com.example.reuse.theme.ReUseFont
import com.example.reuse.theme.ReUseThemeTokens
import com.example.reuse.ui.LocalAuthSession
import com.example.reuse.ui.LocalBackgroundPreference
import com.example.reuse.ui.LocalMarketplaceStore
import com.example.reuse.ui.components.AeroGlassPanel
import com.example.reuse.ui.components.AquaButton
import com.example.reuse.ui.components.AquaStyle
import com.example.reuse.ui.components.ScreenTitle
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * The Settings tab: language and background for everyone, the account actions for a signed-in
 * user, the local history of deleted chats and listings, and the version lines.
 */
@Composable
fun SettingsTabScreen() {
    val session = LocalAuthSession.current
    val store = LocalMarketplaceStore.current
    val background = LocalBackgroundPreference.current
    // Read only so the page recomposes when localized strings change.
    LocalizationStore.revision
    val t = LocalizationStore::t
    val user = session.user

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenTitle(t("settings.title"))

        // For a signed-in user the root pushes the new language to the account.
        SettingsSection(t("settings.language")) {
            // One row per language, marked selected when it is the current one; a tap applies it
            // at once.
            AppLanguage.entries.forEach { lang ->
                ChoiceRow(lang.displayName, LocalizationStore.language == lang) { LocalizationStore.applyLanguage(lang) }
            }
        }

        SettingsSection(t("settings.background")) {
            // Each mode row carries the mode's detail text and applies on tap.
            AppBackgroundMode.entries.forEach { mode ->
                ChoiceRow(mode.title, background.mode == mode, mode.detail) { background.applyMode(mode) }
            }
            // The wallpaper only shows in Cutout mode, so it is chosen there.
            if (background.mode == AppBackgroundMode.Cutout) {
                Text(t("settings.changeBackground"), style = ReUseFont.title(14f))
                Text(t("settings.cutoutHint"), color = ReUseThemeTokens.secondary, style = ReUseFont.caption(12f))
                // Each wallpaper row is marked against the current wallpaper; a tap applies the
                // new one immediately.
                AppWallpaper.entries.forEach { wp ->
                    ChoiceRow(wp.title, background.wallpaper == wp) { background.applyWallpaper(wp) }
                }
            }
        }

        // The account sections need a user, so a guest, or a logged-in session without one, sees
        // none of them.
        if (session.isLoggedIn && user != null) {
            AccountSettings(session, user)
        }

        // Both history lists come from the marketplace store and are only read here.
        SettingsSection(t("settings.history")) {
            Text(t("settings.chatHistory"), style = ReUseFont.title(14f))
            if (store.archivedChats.isEmpty()) {
                Text(t("settings.chatHistory.empty"), color = ReUseThemeTokens.secondary, style = ReUseFont.caption(12f))
            }
            store.archivedChats.forEach { chat ->
                Text("${chat.listingTitle} · ${chat.otherUserName}", style = ReUseFont.body(14f))
                // replace swaps every "%d" for the message count and every "%s" for the formatted
                // archive date.
                Text(
                    t("settings.chatHistory.meta").replace("%d", chat.messageCount.toString()).replace("%s", historyDate(chat.archivedAt)),
                    color = ReUseThemeTokens.secondary,
                    style = ReUseFont.caption(12f),
                )
            }
            Text(t("settings.listingHistory"), style = ReUseFont.title(14f))
            if (store.archivedListings.isEmpty()) {
                Text(t("settings.listingHistory.empty"), color = ReUseThemeTokens.secondary, style = ReUseFont.caption(12f))
            }
            store.archivedListings.forEach { listing ->
                Text(listing.title, style = ReUseFont.body(14f))
                // Positional: the first "%s" becomes the ASIN and the next one the archive date,
                // so swapping the two calls would swap them in the text.
                Text(
                    t("settings.listingHistory.asin").replaceFirst("%s", listing.asin).replaceFirst("%s", historyDate(listing.archivedAt)),
                    color = ReUseThemeTokens.secondary,
                    style = ReUseFont.caption(12f),
                )
            }
        }

        Text(t("settings.version"), color = ReUseThemeTokens.secondary, style = ReUseFont.caption(12f))
        Text(t("settings.copyright"), color = ReUseThemeTokens.secondary, style = ReUseFont.caption(12f))
    }
}

/**
 * Four forms for a signed-in user: account type, recovery device, security question and deletion.
 * Their state is remembered without keys, so it is taken from the given user once and is not reset
 * if that user object changes while this stays composed.
 */
@Composable
private fun AccountSettings(session: AuthSession, user: ReUseUser) {
    val scope = rememberCoroutineScope()
    val t = LocalizationStore::t

    val isBusiness = remember { mutableStateOf(user.isBusiness) }
    val accountTypePassword = remember { mutableStateOf("") }
    val accountTypeBusy = remember { mutableStateOf(false) }
    val accountTypeMessage = remember { mutableStateOf<String?>(null) }
    SettingsSection(t("settings.accountType")) {
        Text(t("settings.accountTypeHint"), color = ReUseThemeTokens.secondary, style = ReUseFont.caption(12f))
        ChoiceRow(t("settings.private"), !isBusiness.value) { isBusiness.value = false }
        ChoiceRow(t("settings.business"), isBusiness.value) { isBusiness.value = true }
        PasswordField(accountTypePassword, t("settings.passwordConfirm"))
        // Disabled while the busy flag is true; that flag is part of the state handed to
        // changeAccountType.
        AquaButton(t("settings.saveAccountType"), enabled = !accountTypeBusy.value, onClick = {
            scope.launch { changeAccountType(session, accountTypeBusy, accountTypePassword, isBusiness, accountTypeMessage) }
        })
        StatusText(accountTypeMessage.value)
    }

    val recoveryPassword = remember { mutableStateOf("") }
    val recoveryBusy = remember { mutableStateOf(false) }
    val recoveryMessage = remember { mutableStateOf<String?>(null) }
    SettingsSection(t("settings.recovery")) {
        Text(
            if (user.hasRecoveryDevice) {
                // With a device registered but no name known, the fallback label fills the "%s".
                t("settings.recovery.current").replace("%s", user.recoverDeviceName ?: t("recovery.deviceFallback"))
            } else {
                t("settings.recovery.none")
            },
            style = ReUseFont.body(14f),
        )
        Text(t("settings.recovery.hint"), color = ReUseThemeTokens.secondary, style = ReUseFont.caption(12f))
        PasswordField(recoveryPassword, t("settings.recovery.password"))
        AquaButton(t("settings.recovery.add"), enabled = !recoveryBusy.value, onClick = {
            scope.launch { submitRecoveryDevice(session, recoveryBusy, recoveryPassword, recoveryMessage) }
        })
        StatusText(recoveryMessage.value)
    }

    val sqBusy = remember { mutableStateOf(false) }
    val sqError = remember { mutableStateOf<String?>(null) }
    val sqPassword = remember { mutableStateOf("") }
    // False shows the password step, true the question step; it is handed only to the unlock and
    // update calls below.
    val sqUnlocked = remember { mutableStateOf(false) }
    // Starts at the user's current question key, or empty when there is none.
    val sqKey = remember { mutableStateOf(user.securityQuestionKey.orEmpty()) }
    val sqAnswer = remember { mutableStateOf("") }
    val sqMessage = remember { mutableStateOf<String?>(null) }
    var questions by remember { mutableStateOf<List<SecurityQuestion>>(emptyList()) }
    // The questions are loaded once the password has unlocked the change.
    LaunchedEffect(sqUnlocked.value) {
        // The effect restarts whenever the unlock flag flips, but it loads only when unlocked and
        // nothing is loaded yet. A failed load leaves the list empty, so the next unlock tries
        // again.
        if (sqUnlocked.value && questions.isEmpty()) {
            questions = runCatching { AuthService().securityQuestions() }.getOrDefault(emptyList())
            // Keeps the current key when the server offers it; otherwise the first question is
            // preselected, so an empty starting key becomes the first question's key. An empty
            // list leaves the key unchanged.
            if (questions.none { it.key == sqKey.value }) questions.firstOrNull()?.let { sqKey.value = it.key }
        }
    }
    SettingsSection(t("settings.security")) {
        Text(t("settings.security.hint"), color = ReUseThemeTokens.secondary, style = ReUseFont.caption(12f))
        if (!sqUnlocked.value) {
            PasswordField(sqPassword, t("settings.security.password"))
            AquaButton(t("settings.security.next"), enabled = !sqBusy.value, onClick = {
                scope.launch { unlockSecurityQuestion(session, sqBusy, sqError, sqPassword, sqUnlocked) }
            })
        } else {
            Text(t("settings.security.newQuestion"), style = ReUseFont.title(14f))
            questions.forEach { q ->
                ChoiceRow(LocalizationStore.securityQuestionText(q.key, q.text), sqKey.value == q.key) { sqKey.value = q.key }
            }
            OutlinedTextField(
                value = sqAnswer.value,
                onValueChange = { sqAnswer.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(t("settings.security.newAnswer")) },
                singleLine = true,
            )
            AquaButton(t("settings.security.save"), enabled = !sqBusy.value, onClick = {
                scope.launch { updateSecurityQuestion(session, sqBusy, sqError, sqPassword, sqKey, sqAnswer, sqMessage, sqUnlocked) }
            })
        }
        // Errors show in the heart colour and results in the default green; either is hidden while
        // null.
        StatusText(sqError.value, ReUseThemeTokens.heart)
        StatusText(sqMessage.value)
    }

    val deletePassword = remember { mutableStateOf("") }
    val deleteBusy = remember { mutableStateOf(false) }
    // Unlike the other forms, this error is a non-null String; empty means no error and becomes
    // null for display.
    val deleteError = remember { mutableStateOf("") }
    var confirmDelete by remember { mutableStateOf(false) }
    SettingsSection(t("settings.recoveryMenu")) {
        PasswordField(deletePassword, t("settings.passwordConfirm"))
        // The tap only opens the confirmation; the request itself starts from the dialog.
        AquaButton(t("settings.deleteAccount"), style = AquaStyle.Graphite, enabled = !deleteBusy.value, onClick = { confirmDelete = true })
        StatusText(deleteError.value.ifEmpty { null }, ReUseThemeTokens.heart)
    }
    if (confirmDelete) {
        // Confirming closes the dialog before launching the deletion with the typed password;
        // cancelling or tapping outside just closes it.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            text = { Text(t("settings.delete.confirm")) },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch { submitAccountDeletion(session, deleteBusy, deletePassword, deleteError) }
                }) { Text(t("common.delete"), color = ReUseThemeTokens.heart) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text(t("common.cancel")) } },
        )
    }
}

/**
 * Glass panel with the section title followed by its content, spaced 8 dp apart.
 */
@Composable
private fun SettingsSection(title: String, content: @Composable () -> Unit) {
    AeroGlassPanel(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = ReUseFont.title(16f))
            content()
        }
    }
}

/**
 * Selected rows get a translucent green fill and others a translucent white one; selectable makes
 * the row clickable and exposes its selected state to accessibility services.
 */
@Composable
private fun ChoiceRow(title: String, selected: Boolean, detail: String? = null, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(
                if (selected) ReUseThemeTokens.green.copy(alpha = 0.35f) else Color.White.copy(alpha = 0.55f),
                RoundedCornerShape(8.dp),
            )
            .selectable(selected = selected, onClick = onClick)
            .padding(10.dp),
    ) {
        Text(title, style = ReUseFont.body(14f))
        detail?.let { Text(it, color = ReUseThemeTokens.secondary, style = ReUseFont.caption(11f)) }
    }
}

/**
 * Masked single-line field that writes every edit straight into the given state.
 */
@Composable
private fun PasswordField(state: MutableState<String>, label: String) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
    )
}

/**
 * Draws nothing when the text is null.
 */
@Composable
private fun StatusText(text: String?, color: Color = ReUseThemeTokens.greenDark) {
    text?.let { Text(it, color = color, style = ReUseFont.caption(12f)) }
}

/**
 * Medium date and short time in the locale of the app's chosen language rather than the device's;
 * a new formatter is made on each call.
 */
private fun historyDate(date: Date): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.forLanguageTag(LocalizationStore.language.localeIdentifier)).format(date)
