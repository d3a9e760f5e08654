/*
 * Shows one auth screen at a time over the Aero background, with each screen's callbacks switching
 * a remembered mode that picks the screen. Login leads to register or recovery, and both of those
 * lead back only to login.
 */
package com.example.reuse.ui.auth

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.reuse.ui.components.AeroBackground

/**
 * Pantalla raíz del módulo de autenticación: alterna entre login, registro y
 * recuperación sobre el fondo Aero.
 */
@Composable
fun AuthGateScreen() {
    // Survives recomposition but is lost when the composition is recreated, restarting at Login.
    var mode by remember { mutableStateOf(AuthMode.Login) }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Drawn first so the selected screen stacks above it in the Box.
        AeroBackground()
        when (mode) {
            AuthMode.Login -> LoginScreen(
                onRegister = { mode = AuthMode.Register },
                onForgot = { mode = AuthMode.Recovery },
            )
            AuthMode.Register -> RegisterScreen(
                onBack = { mode = AuthMode.Login },
            )
            AuthMode.Recovery -> RecoveryScreen(
                onBack = { mode = AuthMode.Login },
            )
        }
    }
}
