/*
 * Auth service failures as Exceptions: Network and Decode are singletons with fixed German
 * messages, while Server and PayloadTooLarge take the caller's message.
 */
package com.example.reuse.network

sealed class AuthServiceError(message: String) : Exception(message) {
    object Network : AuthServiceError("Keine Verbindung zum Server.")
    object Decode : AuthServiceError("Ungültige Server-Antwort.")
    class Server(message: String) : AuthServiceError(message)
    class PayloadTooLarge(message: String) : AuthServiceError(message)
}
