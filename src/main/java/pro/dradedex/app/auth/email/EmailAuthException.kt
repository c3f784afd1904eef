package pro.dradedex.app.auth.email

/** Email-auth failure carrying a machine-readable error category. */
class EmailAuthException(
    message: String,
    val error: EmailAuthError = EmailAuthError.UNKNOWN,
) : Exception(message)
