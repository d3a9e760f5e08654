/*
 * Renders a scrollable login form and submits its credentials to the auth session taken from the
 * composition. The username, password, error text and loading flag live in remembered state, so
 * they last across recompositions but not across activity recreation. Tapping the button launches
 * a coroutine that calls the session's login, shows any thrown message below the fields, and
 * always clears the loading flag afterwards. Forgot-password and register taps go straight to the
 * caller's callbacks.
 */
package com.example.reuse.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.theme.ReUseFont
import com.example.reuse.theme.ReUseThemeTokens
import com.example.reuse.ui.LocalAuthSession
import com.example.reuse.ui.components.AquaButton
import com.example.reuse.ui.components.AquaStyle
import com.example.reuse.ui.components.ScreenTitle

import kotlinx.coroutines.launch

@Composable
fun LoginScreen(onRegister: () -> Unit, onForgot: () -> Unit) {
    val session = LocalAuthSession.current
    // The coroutine is tied to this composition, so an in-flight login is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    val lang = LocalizationStore.language
    val rev = LocalizationStore.revision
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenTitle(LocalizationStore.t("login.title"))
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(LocalizationStore.t("login.username")) },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(LocalizationStore.t("login.password")) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            shape = RoundedCornerShape(10.dp),
        )
        // The spacer and message appear only while an error is set, so the form keeps its normal
        // spacing when there is no error.
        error?.let {
            Spacer(Modifier.height(8.dp))
            Text(text = it, color = ReUseThemeTokens.heart, style = ReUseFont.caption(12f))
        }
        Spacer(Modifier.height(16.dp))
        // The enabled check tests the raw text, so a username of only spaces enables the button
        // and is then sent as an empty string once trimmed.
        AquaButton(
            text = if (loading) "…" else LocalizationStore.t("login.button"),
            style = AquaStyle.Green,
            enabled = !loading && username.isNotEmpty() && password.isNotEmpty(),
            onClick = {
                scope.launch {
                    // Setting loading before the suspend call disables the button and swaps its
                    // label to an ellipsis, so a second tap cannot start a parallel login.
                    loading = true
                    error = null
                    try {
                        // Only the username is trimmed, and the password is sent exactly as typed.
                        session.login(username.trim(), password)
                    } catch (t: Exception) {
                        // An exception with a null message falls back to the localized generic
                        // error text.
                        error = t.message ?: LocalizationStore.t("common.error")
                    } finally {
                        // This runs on success, failure and cancellation alike, so the button is
                        // re-enabled whatever the outcome.
                        loading = false
                    }
                }
            },
        )
        // Both links only call the caller's callbacks and do nothing with the typed credentials.
        TextButton(onClick = onForgot) { Text(LocalizationStore.t("login.forgot"), color = ReUseThemeTokens.teal) }
        TextButton(onClick = onRegister) { Text(LocalizationStore.t("login.register"), color = ReUseThemeTokens.teal) }
    }
}
