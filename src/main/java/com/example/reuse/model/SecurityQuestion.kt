/*
 * Holds a security question's key and display text, with the key also exposed as its id.
 */
package com.example.reuse.model

data class SecurityQuestion(
    var key  : String,
    var text : String
) {
    /**
     * Reads key on each access, so reassigning key changes id too.
     */
    val id: String get() = key
}
