/*
 * Names the categories that email-auth failures are sorted into for callers.
 */
package pro.dradedex.app.auth.email

/** Categorized email-auth errors. */
enum class EmailAuthError {
    WRONG_PASSWORD,
    USER_NOT_FOUND,
    EMAIL_TAKEN,
    EMAIL_REGISTERED_VIA_GOOGLE,
    INVALID_CODE,
    RATE_LIMITED,
    UNKNOWN,
}
