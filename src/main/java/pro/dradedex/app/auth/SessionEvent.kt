/*
 * Closed set of session outcomes: expiry carrying a reason, or plain validity.
 */
package pro.dradedex.app.auth

sealed class SessionEvent {
    data class SessionExpired(val reason: String) : SessionEvent()
    data object SessionValid : SessionEvent()
}
