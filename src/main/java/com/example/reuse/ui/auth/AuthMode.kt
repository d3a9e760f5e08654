/*
 * Lists the three screens AuthGateScreen switches between, starting from Login.
 */
package com.example.reuse.ui.auth

enum class AuthMode { Login, Register, Recovery }
