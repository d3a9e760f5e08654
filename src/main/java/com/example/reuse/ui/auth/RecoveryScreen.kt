/*
 * Shows account recovery as one scrolling screen whose body switches on a step value through
 * Lookup, Choose, Security or DeviceChallenge, NewPassword and Done. All flow data lives in
 * remembered MutableState holders inside RecoveryScreen. Button handlers change the step directly,
 * or launch recoveryLookup, loadDeviceChallenge or resetPasswordSubmit on the composition's
 * coroutine scope. Those helpers are handed the holders themselves rather than their values, so
 * any of them may update the step or other fields. Whatever string errorMessage holds is shown
 * beneath the current step.
 */
package com.example.reuse.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.AuthLookupAccount
import com.example.reuse.network.AuthService
import com.example.reuse.theme.ReUseFont
import com.example.reuse.theme.ReUseThemeTokens
import com.example.reuse.ui.components.AquaButton
import com.example.reuse.ui.components.AquaStyle
import kotlinx.coroutines.launch

/**
 * Only onBack leaves the screen: the top back button and the Done step's login button both call
 * it.
 */
@Composable
fun RecoveryScreen(
    onBack: () -> Unit
) {
    // One AuthService is kept for as long as this composable stays in the composition, and every
    // helper call below shares it.
    val authService = remember { AuthService() }
    // Coroutines launched here are cancelled when the screen leaves the composition, so a pending
    // lookup or reset stops with it.
    val scope = rememberCoroutineScope()
    val lookupValue = remember { mutableStateOf("") }
    val lookupAccount = remember { mutableStateOf<AuthLookupAccount?>(null) }
    // The when block below draws only the branch that matches this value, so setting it is how the
    // flow moves between steps.
    val step = remember { mutableStateOf(RecoveryStep.Lookup) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val answerText = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val newPasswordRepeat = remember { mutableStateOf("") }
    // This screen never reads rawDeviceToken itself; it is passed to loadDeviceChallenge and later
    // to resetPasswordSubmit.
    val rawDeviceToken = remember { mutableStateOf("") }
    // Filled only through loadDeviceChallenge, which is handed this holder; the DeviceChallenge
    // step draws one selectable row per entry.
    val challengeNumbers = remember { mutableStateOf<List<Int>>(emptyList()) }
    // Null means no number is picked yet, which keeps the DeviceChallenge continue button
    // disabled.
    val selectedChallenge = remember { mutableStateOf<Int?>(null) }
    val challengeLabel = remember { mutableStateOf<String?>(null) }
    // true when the recovery goes through the linked device, false for the security question
    val viaDevice = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The back button stays visible on every step because it sits outside the when block.
            TextButton(onClick = onBack) { Text(LocalizationStore.t("common.back")) }
            // The equal weights on both spacers put the title midway between the back button and
            // the right edge.
            Spacer(Modifier.weight(1f))
            Text(LocalizationStore.t("recovery.title"), style = ReUseFont.title(17f))
            Spacer(Modifier.weight(1f))
        }
        Spacer(Modifier.height(14.dp))

        when (step.value) {
            RecoveryStep.Lookup -> {
                OutlinedTextField(
                    value = lookupValue.value,
                    onValueChange = { lookupValue.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(LocalizationStore.t("recovery.query")) }
                )
                Spacer(Modifier.height(8.dp))
                AquaButton(
                    title = LocalizationStore.t("common.continue"),
                    fullWidth = true,
                    style = AquaStyle.Blue,
                    onClick = {
                        scope.launch {
                            // The trimmed text is written back to the field before the lookup, so
                            // the field and the query hold the same text; for example, " anna "
                            // becomes "anna".
                            lookupValue.value = lookupValue.value.trim()
                            // In this file, Lookup has no other way out: only recoveryLookup,
                            // which receives the step holder, can move the flow on.
                            recoveryLookup(authService, errorMessage, lookupValue, lookupAccount, step)
                        }
                    }
                )
            }

            RecoveryStep.Choose -> {
                // If no account has been stored, the Choose step shows nothing and gives no way
                // forward.
                lookupAccount.value?.let { account ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.White.copy(alpha = 0.55f), shape = RoundedCornerShape(10.dp))
                            .padding(12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(account.username, style = ReUseFont.title(16f))
                        Text(account.mailMasked, color = ReUseThemeTokens.secondary, style = ReUseFont.caption(12f))
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(LocalizationStore.t("recovery.choose"), color = ReUseThemeTokens.secondary, style = ReUseFont.caption(12f))
                    AquaButton(
                        title = LocalizationStore.t("recovery.securityQuestion"),
                        fullWidth = true,
                        style = AquaStyle.Green,
                        onClick = {
                            viaDevice.value = false
                            selectedChallenge.value = null
                            step.value = RecoveryStep.Security
                        }
                    )

                    // The device option is offered only when the looked-up account reports a
                    // recovery device.
                    if (account.hasRecoveryDevice) {
                        Spacer(Modifier.height(8.dp))
                        AquaButton(
                            title = LocalizationStore.t("recovery.viaDevice").replace(
                                "%s",
                                account.recoverDeviceName ?: LocalizationStore.t("recovery.deviceFallback")
                            ),
                            fullWidth = true,
                            style = AquaStyle.Blue,
                            onClick = {
                                viaDevice.value = true
                                scope.launch {
                                    // An error left over from an earlier attempt is cleared before
                                    // the challenge is requested.
                                    errorMessage.value = null
                                    loadDeviceChallenge(
                                        authService, account, rawDeviceToken, challengeNumbers,
                                        challengeLabel, step, errorMessage,
                                    )
                                }
                            }
                        )
                    }
                }
            }

            RecoveryStep.Security -> {
                val account = lookupAccount.value
                // The question text is chosen in order: with a key, the localized text for that
                // key, given the account's own text or "" to fall back on; otherwise the account's
                // own text; otherwise the generic security-question label.
                Text(
                    account?.securityQuestionKey?.let {
                        LocalizationStore.securityQuestionText(it, account.securityQuestionText ?: "")
                    } ?: account?.securityQuestionText ?: LocalizationStore.t("recovery.securityQuestion"),
                    style = ReUseFont.body(14f)
                )
                OutlinedTextField(
                    value = answerText.value,
                    onValueChange = { answerText.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(LocalizationStore.t("register.answer")) }
                )
                // The answer is not checked on this step; answerText is carried along and handed
                // to resetPasswordSubmit.
                AquaButton(
                    title = LocalizationStore.t("common.continue"),
                    fullWidth = true,
                    style = AquaStyle.Green,
                    onClick = { step.value = RecoveryStep.NewPassword }
                )
            }

            RecoveryStep.DeviceChallenge -> {
                Text(
                    LocalizationStore.t("recovery.deviceLabel").replace("%s", challengeLabel.value.orEmpty()),
                    style = ReUseFont.body(14f)
                )
                Text(
                    LocalizationStore.t("recovery.pickNumber"),
                    color = ReUseThemeTokens.secondary,
                    style = ReUseFont.caption(12f)
                )
                // The rows are plain Text elements made clickable; tapping one stores its number
                // as the selection.
                challengeNumbers.value.forEach { option ->
                    Text(
                        option.toString(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .background(
                                if (selectedChallenge.value == option) ReUseThemeTokens.green.copy(alpha = 0.35f)
                                else Color.White.copy(alpha = 0.55f),
                                shape = RoundedCornerShape(8.dp)
                            )
                            .clickable { selectedChallenge.value = option }
                            .padding(10.dp),
                        style = ReUseFont.title(15f)
                    )
                }

                AquaButton(
                    title = LocalizationStore.t("common.continue"),
                    fullWidth = true,
                    style = AquaStyle.Green,
                    enabled = selectedChallenge.value != null,
                    onClick = { step.value = RecoveryStep.NewPassword }
                )
            }

            RecoveryStep.NewPassword -> {
                // Both password fields are masked, and nothing on this screen compares them before
                // submitting.
                OutlinedTextField(
                    value = newPassword.value,
                    onValueChange = { newPassword.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(LocalizationStore.t("recovery.newPassword")) },
                    visualTransformation = PasswordVisualTransformation()
                )
                OutlinedTextField(
                    value = newPasswordRepeat.value,
                    onValueChange = { newPasswordRepeat.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(LocalizationStore.t("recovery.passwordRepeat")) },
                    visualTransformation = PasswordVisualTransformation()
                )
                AquaButton(
                    title = LocalizationStore.t("recovery.savePassword"),
                    fullWidth = true,
                    style = AquaStyle.Green,
                    onClick = {
                        scope.launch {
                            // resetPasswordSubmit receives every input from both paths: the
                            // answer, the chosen number, the device token, viaDevice to tell the
                            // paths apart, and the step holder so it can move the flow on.
                            resetPasswordSubmit(
                                LocalizationStore, authService, errorMessage, newPassword, newPasswordRepeat,
                                lookupAccount, viaDevice, selectedChallenge, rawDeviceToken, answerText, step,
                            )
                        }
                    }
                )
            }

            RecoveryStep.Done -> {
                Text(
                    LocalizationStore.t("recovery.done"),
                    color = ReUseThemeTokens.greenDark
                )
                AquaButton(
                    title = LocalizationStore.t("recovery.toLogin"),
                    fullWidth = true,
                    style = AquaStyle.Blue,
                    onClick = onBack
                )
            }
        }

        // This block sits after the when, so one error slot serves every step, and it stays
        // visible until some handler sets it to null.
        errorMessage.value?.let {
            Spacer(Modifier.height(8.dp))
            Text(
                text = it,
                color = ReUseThemeTokens.heart,
                style = ReUseFont.caption(12f)
            )
        }
    }
}
