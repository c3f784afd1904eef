package pro.dradedex.app.service.statemachine

/**
 * Authentication error types.
 */
enum class AuthErrorType {
    /** Authentication failed while dialing */
    DIAL_AUTH_FAILED,
    /** Generic auth failure */
    AUTH_FAILED
}
