/*
 * Builds the account registration form as a single composable that keeps every field in remembered
 * Compose state. On entry it loads the country list and security questions once. It asks for
 * location permission when the location helper needs it and copies the detected country, city and
 * region into the fields. Username input gets a debounced availability check. The create button
 * checks the password locally, then launches registerSubmit with the field State holders.
 */
package com.example.reuse.ui.auth

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.reuse.data.LocationCountryHelper
import com.example.reuse.l10n.AppLanguage
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.CountryFolderMap
import com.example.reuse.model.SecurityQuestion
import com.example.reuse.network.AuthService
import com.example.reuse.theme.ReUseFont
import com.example.reuse.theme.ReUseThemeTokens
import com.example.reuse.ui.LocalAuthSession
import com.example.reuse.ui.components.AquaButton
import com.example.reuse.ui.components.AquaStyle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Everything is held in remember, so field values last across recompositions but reset when the
 * screen leaves composition; onBack is only wired to the header's back button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegisterScreen(onBack: () -> Unit) {
    val session = LocalAuthSession.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so one service instance serves the initial loads and every username check.
    val authService = remember { AuthService() }
    // The helper's needsPermission, country, city and region values key the effects below, and
    // isBusy, statusMessage and hasError drive the location button and its status text.
    val locationHelper = remember { LocationCountryHelper(context) }

    // Only displayName is used from this, in the language dropdown.
    val language = LocalizationStore.language
    // Read so that a language change recomposes the screen.
    LocalizationStore.revision
    // Fields passed to registerSubmit keep their MutableState object in a separate val next to the
    // delegate, because the function receives the holders; confirmPassword is checked only here,
    // so it has a delegate alone.
    val usernameState = remember { mutableStateOf("") }
    var username by usernameState
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    var confirmPassword by remember { mutableStateOf("") }
    val countryState = remember { mutableStateOf("") }
    var country by countryState
    val cityState = remember { mutableStateOf("") }
    var city by cityState
    val regionState = remember { mutableStateOf("") }
    var region by regionState
    var countryOptions by remember { mutableStateOf<List<String>>(emptyList()) }
    var securityQuestionOptions by remember { mutableStateOf<List<SecurityQuestion>>(emptyList()) }
    // Defaults to the key "game" until questions load; if the list comes back empty it stays, and
    // the dropdown then shows the raw key.
    val securityQuestionState = remember { mutableStateOf("game") }
    var securityQuestion by securityQuestionState
    val securityAnswerState = remember { mutableStateOf("") }
    var securityAnswer by securityAnswerState

    // Keyed on Unit, so it runs once per entry into composition; the two loads run one after the
    // other.
    LaunchedEffect(Unit) {
        // Load both independently so a failure on one does not leave the other empty.
        countryOptions = runCatching { authService.countries() }.getOrDefault(emptyList())
        securityQuestionOptions = runCatching { authService.securityQuestions() }.getOrDefault(emptyList())
        // Runs straight after the options are set with no suspension in between, and the menu had
        // no items before, so no user choice can be overwritten here.
        securityQuestionOptions.firstOrNull()?.let { securityQuestion = it.key }
    }

    // Permission counts as granted if either coarse or fine location was allowed; the result is
    // handed back to the helper.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val granted = permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true ||
            permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true
        locationHelper.onPermissionResult(granted)
    }

    // Ask for location permission whenever the helper reports that it needs it.
    LaunchedEffect(locationHelper.needsPermission) {
        // The effect restarts whenever needsPermission changes but launches the system dialog only
        // on a change to true.
        if (locationHelper.needsPermission) {
            locationPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            )
        }
    }

    LaunchedEffect(locationHelper.country) {
        // An empty detection is ignored, so a failed lookup never clears a country already chosen.
        val detected = locationHelper.country
        if (detected.isEmpty()) return@LaunchedEffect
        // Case-insensitive match keeps the list's own spelling, e.g. detected "germany" with
        // option "Germany" selects "Germany".
        val match = countryOptions.firstOrNull { it.equals(detected, ignoreCase = true) }
        if (match != null) {
            country = match
        } else {
            if (countryOptions.none { it.equals(detected, ignoreCase = true) }) {
                countryOptions = listOf(detected) + countryOptions
            }
            // With no match, the raw detected name is added at the top of the menu, but the
            // selection is set to CountryFolderMap.resolve(detected), which need not equal the
            // inserted entry.
            country = CountryFolderMap.resolve(detected)
        }
    }
    LaunchedEffect(locationHelper.city) {
        // A non-empty detected city replaces whatever the user typed, each time the helper's city
        // changes; an empty one leaves the field alone.
        if (locationHelper.city.isNotEmpty()) {
            city = locationHelper.city
        }
    }
    LaunchedEffect(locationHelper.region) {
        // Same rule as city: only a non-empty detected region overwrites the field.
        if (locationHelper.region.isNotEmpty()) {
            region = locationHelper.region
        }
    }
    // Held as State objects so registerSubmit can be given the error and busy flags as well as the
    // fields.
    val registerErrorState = remember { mutableStateOf<String?>(null) }
    var registerError by registerErrorState
    val isSubmittingState = remember { mutableStateOf(false) }
    var isSubmitting by isSubmittingState
    var usernameStatus by remember { mutableStateOf(UsernameStatus.Idle) }
    // Holds the pending or running username check so the next keystroke can cancel it.
    var checkJob by remember { mutableStateOf<Job?>(null) }

    fun scheduleUsernameCheck(raw: String) {
        // Cancelling first means only the check started by the latest input can set
        // usernameStatus.
        checkJob?.cancel()
        val trimmed = raw.trim()
        // Checked on trimmed input: "" gives Idle and "ab" gives TooShort, both without any
        // network call.
        if (trimmed.length < 3) {
            usernameStatus = if (trimmed.isEmpty()) UsernameStatus.Idle else UsernameStatus.TooShort
            return
        }
        // Set before the delay, so the create button is disabled as soon as a valid-length name is
        // typed.
        usernameStatus = UsernameStatus.Checking
        checkJob = scope.launch {
            // Debounce: typing "alice" quickly cancels each earlier job during this wait, so only
            // "alice" reaches the server.
            delay(500)
            usernameStatus = try {
                // Only the first component of the result is used, as the availability flag.
                val (available) = authService.checkUsername(trimmed)
                if (available) UsernameStatus.Available else UsernameStatus.Taken
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Any other failure becomes NetworkError, which shows no caption and does not
                // disable the create button.
                UsernameStatus.NetworkError
            }
        }
    }

    val scroll = rememberScrollState()

    // Scrollable because the form is taller than many screens once the dropdowns and captions are
    // shown.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The two equal-weight spacers center the title in the space to the right of the back
        // button.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            TextButton(onClick = onBack) { Text("←") }
            Spacer(modifier = Modifier.weight(1f))
            Text(text = LocalizationStore.t("register.title"), style = ReUseFont.title(18f))
            Spacer(modifier = Modifier.weight(1f))
        }
        Spacer(modifier = Modifier.height(8.dp))

        Text(text = LocalizationStore.t("register.language"), color = ReUseThemeTokens.secondary, style = ReUseFont.caption(12f))
        var languageMenuOpen by remember { mutableStateOf(false) }
        // Choosing a language applies it through LocalizationStore; reading revision above makes
        // this screen recompose with the new strings.
        ExposedDropdownMenuBox(expanded = languageMenuOpen, onExpandedChange = { languageMenuOpen = it }) {
            TextField(
                value = language.displayName,
                onValueChange = {},
                readOnly = true,
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = languageMenuOpen) },
                modifier = Modifier.menuAnchor().fillMaxWidth()
            )
            ExposedDropdownMenu(expanded = languageMenuOpen, onDismissRequest = { languageMenuOpen = false }) {
                AppLanguage.entries.forEach { option ->
                    DropdownMenuItem(text = { Text(option.displayName) }, onClick = {
                        LocalizationStore.applyLanguage(option)
                        languageMenuOpen = false
                    })
                }
            }
        }
        Spacer(modifier = Modifier.height(8.dp))

        // Every edit updates the field and reschedules the availability check.
        OutlinedTextField(
            value = username,
            onValueChange = {
                username = it
                scheduleUsernameCheck(it)
            },
            modifier = Modifier
                .fillMaxWidth()
                .border(
                    width = if (usernameStatus == UsernameStatus.Available || usernameStatus == UsernameStatus.Taken || usernameStatus == UsernameStatus.TooShort) 2.dp else 0.dp,
                    color = when (usernameStatus) {
                        UsernameStatus.Available -> ReUseThemeTokens.green
                        UsernameStatus.Taken, UsernameStatus.TooShort -> ReUseThemeTokens.heart
                        else -> Color.Transparent
                    },
                    shape = RoundedCornerShape(8.dp)
                ),
            label = { Text(LocalizationStore.t("register.username")) },
            trailingIcon = {
                if (usernameStatus == UsernameStatus.Checking) {
                    CircularProgressIndicator(modifier = Modifier.height(18.dp), strokeWidth = 2.dp)
                }
            },
            singleLine = true
        )
        // Idle, Checking and NetworkError show no caption; Checking is shown by the spinner in the
        // field instead.
        when (usernameStatus) {
            UsernameStatus.Available -> Text(LocalizationStore.t("register.available"), color = ReUseThemeTokens.green, style = ReUseFont.caption(11f))
            UsernameStatus.Taken -> Text(LocalizationStore.t("register.taken"), color = ReUseThemeTokens.heart, style = ReUseFont.caption(11f))
            UsernameStatus.TooShort -> Text(LocalizationStore.t("register.tooShort"), color = ReUseThemeTokens.heart, style = ReUseFont.caption(11f))
            else -> {}
        }
        // Email gets no local validation on this screen.
        OutlinedTextField(value = email, onValueChange = { email = it }, modifier = Modifier.fillMaxWidth(), label = { Text(LocalizationStore.t("register.mail")) }, singleLine = true)
        OutlinedTextField(value = password, onValueChange = { password = it }, modifier = Modifier.fillMaxWidth(), label = { Text(LocalizationStore.t("register.password")) }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
        OutlinedTextField(value = confirmPassword, onValueChange = { confirmPassword = it }, modifier = Modifier.fillMaxWidth(), label = { Text(LocalizationStore.t("register.password2")) }, visualTransformation = PasswordVisualTransformation(), singleLine = true)

        Spacer(modifier = Modifier.height(8.dp))
        // Disabled while the helper is busy, so a second request cannot start; a request may set
        // needsPermission, which triggers the permission effect above.
        AquaButton(
            text = if (locationHelper.isBusy) LocalizationStore.t("register.gpsBusy") else LocalizationStore.t("register.gps"),
            onClick = { locationHelper.request() },
            enabled = !locationHelper.isBusy,
            compact = true,
            style = AquaStyle.Blue
        )
        // Shown in the error color when the helper reports an error, otherwise in the secondary
        // color.
        if (locationHelper.statusMessage.isNotEmpty()) {
            Text(
                text = locationHelper.statusMessage,
                color = if (locationHelper.hasError) ReUseThemeTokens.heart else ReUseThemeTokens.secondary,
                style = ReUseFont.caption(12f)
            )
        }

        Spacer(modifier = Modifier.height(8.dp))
        Text(text = LocalizationStore.t("register.country"), color = ReUseThemeTokens.secondary, style = ReUseFont.caption(12f))
        var menuOpen by remember { mutableStateOf(false) }
        // Read-only, so a country can only be picked from countryOptions or set by detection; an
        // empty value shows the "choose" placeholder.
        ExposedDropdownMenuBox(expanded = menuOpen, onExpandedChange = { menuOpen = it }) {
            TextField(
                value = country.ifEmpty { LocalizationStore.t("register.choose") },
                onValueChange = {},
                readOnly = true,
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = menuOpen) },
                modifier = Modifier.menuAnchor().fillMaxWidth()
            )
            ExposedDropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                countryOptions.forEach { option ->
                    DropdownMenuItem(text = { Text(option) }, onClick = {
                        country = option
                        menuOpen = false
                    })
                }
            }
        }
        OutlinedTextField(value = city, onValueChange = { city = it }, modifier = Modifier.fillMaxWidth(), label = { Text(LocalizationStore.t("register.city")) })
        OutlinedTextField(value = region, onValueChange = { region = it }, modifier = Modifier.fillMaxWidth(), label = { Text(LocalizationStore.t("register.region")) })
        Spacer(modifier = Modifier.height(8.dp))
        Text(text = LocalizationStore.t("register.securityQuestion"), color = ReUseThemeTokens.secondary, style = ReUseFont.caption(12f))
        var questionMenuOpen by remember { mutableStateOf(false) }
        ExposedDropdownMenuBox(expanded = questionMenuOpen, onExpandedChange = { questionMenuOpen = it }) {
            // Shows the localized text of the option whose key matches; with no match, e.g. before
            // questions load, the raw key is shown.
            val selected = securityQuestionOptions.firstOrNull { it.key == securityQuestion }
            val displayText = selected?.let { LocalizationStore.securityQuestionText(it.key, it.text) } ?: securityQuestion
            TextField(
                value = displayText,
                onValueChange = {},
                readOnly = true,
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = questionMenuOpen) },
                modifier = Modifier.menuAnchor().fillMaxWidth()
            )
            ExposedDropdownMenu(expanded = questionMenuOpen, onDismissRequest = { questionMenuOpen = false }) {
                securityQuestionOptions.forEach { question ->
                    DropdownMenuItem(text = { Text(LocalizationStore.securityQuestionText(question.key, question.text)) }, onClick = {
                        securityQuestion = question.key
                        questionMenuOpen = false
                    })
                }
            }
        }
        OutlinedTextField(
            value = securityAnswer,
            onValueChange = { securityAnswer = it },
            label = { Text(LocalizationStore.t("register.answer")) },
            modifier = Modifier.fillMaxWidth()
        )

        // Set by the local password check below and also passed to registerSubmit as
        // registerErrorState.
        registerError?.let {
            Text(text = it, color = ReUseThemeTokens.heart, style = ReUseFont.caption(12f))
        }

        Spacer(modifier = Modifier.height(12.dp))
        // Enabled unless submitting, Checking or Taken; Idle, TooShort and NetworkError still
        // allow a submit.
        AquaButton(
            text = if (isSubmitting) "…" else LocalizationStore.t("register.create"),
            onClick = {
                if (password != confirmPassword || password.length < 6) {
                    // Mismatch and a password under 6 characters share one message; "abc12" fails
                    // on length even when both fields match.
                    registerError = LocalizationStore.t("register.passwordMismatch")
                    return@AquaButton
                }
                scope.launch {
                    // Receives the State holders themselves rather than their current values, so
                    // it works with the same objects the screen renders from.
                    registerSubmit(
                        session, isSubmittingState, registerErrorState, usernameState, emailState, passwordState,
                        countryState, cityState, regionState, securityQuestionState, securityAnswerState,
                    )
                }
            },
            enabled = !isSubmitting && usernameStatus != UsernameStatus.Taken && usernameStatus != UsernameStatus.Checking,
            style = AquaStyle.Green
        )
    }
}
