/*
 * Mutable account summary with username, masked mail, recovery-device flag and optional device and
 * security-question details.
 */
package com.example.reuse.model

data class AuthLookupAccount(
    var username: String,
    var mailMasked: String,
    var hasRecoveryDevice: Boolean,
    var recoverDeviceName: String? = null,
    var securityQuestionKey: String? = null,
    var securityQuestionText: String? = null,
)
