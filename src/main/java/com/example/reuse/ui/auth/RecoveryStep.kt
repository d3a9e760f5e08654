/*
 * Names the account-recovery steps that the auth helpers move between.
 */
package com.example.reuse.ui.auth

enum class RecoveryStep { Lookup, Choose, Security, DeviceChallenge, NewPassword, Done }
