/*
 * States a username availability check can report while the user types.
 */
package com.example.reuse.ui.auth

enum class UsernameStatus { Idle, Checking, Available, Taken, TooShort, NetworkError }
