package pro.dradedex.app.ui.login

/**
 * What the login screen shows besides its form: nothing, progress, an error, or a redirect for
 * the email that was entered.
 */
sealed class LoginState {
    data object Idle : LoginState()
    data object Loading : LoginState()
    /**
     * message is shown as it is, in the login_error card above the form.
     */
    data class Error(val message: String) : LoginState()

    /** The email has no account yet: the password is confirmed to register it. */
    data class NeedsRegistration(val email: String) : LoginState()
    /** A code was sent to the email; entering it finishes sign-in. */
    data class NeedsVerification(val email: String) : LoginState()
    /** A password-reset code was sent to the email. */
    data class NeedsResetCode(val email: String) : LoginState()
    /**
     * The password was rejected for this email. The password step then shows the error card beside
     * the forgot link.
     */
    data class WrongPassword(val email: String) : LoginState()
    /** The email belongs to a Google account. */
    data class UseGoogle(val email: String) : LoginState()
    /** The Google account's email is registered with a password. */
    data class UseEmail(val email: String) : LoginState()
}

/** The step of the email form. */
enum class EmailStep {
    /**
     * While the email form is closed, LoginScreen shows the provider buttons at this step.
     */
    EMAIL_INPUT,
    PASSWORD_INPUT,
    VERIFY_CODE,
    RESET_CODE,
}
