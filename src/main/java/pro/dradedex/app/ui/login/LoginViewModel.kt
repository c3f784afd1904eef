/*
 * Drives a login screen that signs users in through a Telegram deep link, Google sign-in, email
 * and password with code verification, or a QR token, and reports progress as one LoginState flow.
 * Email sign-in runs as a sequence of steps through onEmailSubmit, then onPasswordSubmit or
 * onRegisterConfirm, then onVerifyCode, with onForgotPassword and onResetCodeSubmit as a side
 * path. Each of those steps reads the address stored in currentEmail, and emailStep tracks the
 * current step. The Telegram flow runs in pollingJob and stores its nonce and deadline in
 * SavedStateHandle, so init, the deep-link callback and the resume check can each pick it up
 * again. Every path that succeeds emits one loginSuccess event, and every error is routed through
 * handleLoginError or a specific LoginState.
 */
package pro.dradedex.app.ui.login

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.util.Patterns
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import dagger.hilt.android.lifecycle.HiltViewModel
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import pro.dradedex.app.auth.email.EmailAuthError
import pro.dradedex.app.auth.email.EmailAuthException
import pro.dradedex.app.auth.google.GoogleAuthService
import pro.dradedex.app.auth.telegram.TelegramDeepLinkAuthService
import pro.dradedex.app.data.api.ApiErrorParser
import pro.dradedex.app.data.local.SecureStorage
import pro.dradedex.app.domain.repository.AuthRepository
import retrofit2.HttpException

/**
 * The constructor dependencies are supplied by Hilt, and the SavedStateHandle is the one tied to
 * this screen's saved state.
 */
@HiltViewModel
class LoginViewModel @Inject constructor(
    private val savedStateHandle: SavedStateHandle,
    private val authRepository: AuthRepository,
    private val telegramDeepLinkAuth: TelegramDeepLinkAuthService,
    private val googleAuth: GoogleAuthService,
    private val secureStorage: SecureStorage
) : ViewModel() {

    companion object {
        private const val TAG = "DradeDex.LoginVM"
        /**
         * This key holds the Telegram nonce between startTelegramAuth and a later restore or
         * callback, and it is always written and cleared together with KEY_NONCE_DEADLINE_MS.
         */
        private const val KEY_PENDING_NONCE = "pending_nonce"
        /**
         * This key holds the absolute expiry as epoch milliseconds from System.currentTimeMillis,
         * not a duration, so the remaining time can be recomputed after a restart.
         */
        private const val KEY_NONCE_DEADLINE_MS = "nonce_deadline_ms"
    }

    /**
     * This is the single UI state that every flow overwrites. A successful login emits
     * loginSuccess but leaves the state at Loading.
     */
    private val _state = MutableStateFlow<LoginState>(LoginState.Idle)
    val state: StateFlow<LoginState> = _state.asStateFlow()

    /**
     * The email step is tracked apart from state, so an Error state does not move the form; only
     * the email methods and the back methods change it.
     */
    private val _emailStep = MutableStateFlow(EmailStep.EMAIL_INPUT)
    val emailStep: StateFlow<EmailStep> = _emailStep.asStateFlow()

    /**
     * The address is set only by onEmailSubmit after validation and is read by every later email
     * step. If it was never set or was cleared by onBackToEmail, those steps send an empty string
     * to the repository.
     */
    private val _currentEmail = MutableStateFlow("")
    val currentEmail: StateFlow<String> = _currentEmail.asStateFlow()

    /**
     * This flow has no replay, so a success emitted while nothing is collecting is not kept for a
     * later collector.
     */
    private val _loginSuccess = MutableSharedFlow<Unit>()
    val loginSuccess: SharedFlow<Unit> = _loginSuccess.asSharedFlow()

    /**
     * This holds only the current Telegram coroutine, whether started, restored or resumed from
     * the callback. Google, email and QR logins are not tracked here, so the isActive checks
     * ignore them.
     */
    private var pollingJob: Job? = null

    /**
     * Set to true when Telegram auth starts.
     * Becomes false when auth completes or fails, or when user returns without completing.
     * Safe to read from Activity.onResume() outside coroutine context.
     */
    @Volatile var awaitingAuthCallback = false
        /**
         * The flag can be written only inside this class: the Telegram paths set it to true, and
         * completion, failure or resetAuthPendingIfNeeded set it back to false.
         */
        private set

    init {
        Log.d(TAG, "LoginViewModel initialized, isLoggedIn: ${secureStorage.isLoggedIn()}")
        // Restoring during construction means a ViewModel rebuilt after process death resumes the
        // Telegram poll before the UI calls anything.
        restoreNoncePollingIfNeeded()
    }

    /**
     * If a nonce is saved in SavedStateHandle (survives process death),
     * restore polling for it.
     */
    private fun restoreNoncePollingIfNeeded() {
        // Both keys must be present, otherwise nothing is restored and the state stays Idle.
        val savedNonce = savedStateHandle.get<String>(KEY_PENDING_NONCE) ?: return
        val savedDeadline = savedStateHandle.get<Long>(KEY_NONCE_DEADLINE_MS) ?: return
        // Example: a nonce created at 1_000_000 ms with expiresIn 300 has a deadline of 1_300_000.
        // If the restore happens at 1_120_000, remainingMs is 180_000.
        val remainingMs = savedDeadline - System.currentTimeMillis()
        if (remainingMs <= 0) {
            Log.d(TAG, "restoreNoncePolling(): saved nonce expired, clearing")
            clearSavedNonce()
            return
        }
        Log.d(TAG, "restoreNoncePolling(): resuming polling, remaining=${remainingMs / 1000}s")
        _state.value = LoginState.Loading
        awaitingAuthCallback = true
        pollingJob = viewModelScope.launch {
            try {
                // Integer division truncates, so 180_000 ms becomes 180 s and 999 ms becomes 0 s.
                val confirmed = telegramDeepLinkAuth.pollForConfirmation(savedNonce, (remainingMs / 1000).toInt())
                if (!confirmed) {
                    clearSavedNonce()
                    _state.value = LoginState.Error("Время ожидания истекло. Попробуйте снова.")
                    return@launch
                }
                val wrapper = telegramDeepLinkAuth.exchange(savedNonce)
                authRepository.saveAuthResponse(wrapper, "telegram")
                clearSavedNonce()
                _loginSuccess.emit(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "restoreNoncePolling() failed: ${e.message}", e)
                clearSavedNonce()
                handleLoginError(e)
            } finally {
                // Because the reset sits in finally, the flag is cleared on every exit from this
                // restored poll, including success, timeout, failure and cancellation.
                awaitingAuthCallback = false
            }
        }
    }

    private fun clearSavedNonce() {
        // Both keys are always removed together, so a half-written pair is never read back.
        savedStateHandle.remove<String>(KEY_PENDING_NONCE)
        savedStateHandle.remove<Long>(KEY_NONCE_DEADLINE_MS)
    }

    fun isLoggedIn(): Boolean = secureStorage.isLoggedIn()

    fun getGoogleSignInIntent(): Intent {
        googleAuth.signOut()
        return googleAuth.getSignInIntent()
    }

    /**
     * Creates a one-time nonce via backend, opens Telegram deep link,
     * and polls for confirmation. The nonce is saved to SavedStateHandle
     * so it survives process death.
     */
    fun startTelegramAuth(activity: Activity) {
        // Cancelling first stops a poll for an older nonce from finishing after the new one and
        // emitting a second result.
        pollingJob?.cancel()

        // Clean up any previous nonce
        clearSavedNonce()

        _state.value = LoginState.Loading
        // Loading and the flag are set before the launch, so a resume that happens during
        // createNonce sees an active job rather than resetting to Idle.
        awaitingAuthCallback = true

        pollingJob = viewModelScope.launch {
            try {
                // Step 1: Create nonce on backend
                val nonceResponse = telegramDeepLinkAuth.createNonce()
                // expiresIn is treated as seconds. For example, 300 gives a deadline 300_000 ms
                // after now, and the L suffix keeps the multiplication in Long.
                val deadlineMs = System.currentTimeMillis() + nonceResponse.expiresIn * 1000L

                // Save nonce + deadline to SavedStateHandle (survives process death)
                savedStateHandle[KEY_PENDING_NONCE] = nonceResponse.nonce
                // The pair is saved before Telegram opens, so if the process dies while Telegram
                // is in front, init or handleTelegramDeepLinkCallback can still find the nonce.
                savedStateHandle[KEY_NONCE_DEADLINE_MS] = deadlineMs

                // Step 2: Open deep link in Telegram
                telegramDeepLinkAuth.openTelegram(activity, nonceResponse.deeplink)

                // Step 3: Poll for confirmation (nonce is already persisted)
                val confirmed = telegramDeepLinkAuth.pollForConfirmation(
                    nonce = nonceResponse.nonce,
                    expiresIn = nonceResponse.expiresIn
                )

                // If the poll returns without confirmation, the saved nonce is dropped so later
                // resumes do not keep retrying it.
                if (!confirmed) {
                    clearSavedNonce()
                    awaitingAuthCallback = false
                    _state.value = LoginState.Error("Время ожидания истекло. Попробуйте снова.")
                    return@launch
                }

                // Step 4: Exchange confirmed nonce for an auth response and save it
                val wrapper = telegramDeepLinkAuth.exchange(nonceResponse.nonce)
                authRepository.saveAuthResponse(wrapper, "telegram")
                // The nonce is cleared before the success event, so a ViewModel recreated after
                // this point does not start polling again.
                clearSavedNonce()
                awaitingAuthCallback = false
                _loginSuccess.emit(Unit)

            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "startTelegramAuth() failed: ${e.message}", e)
                // Every failure clears the saved nonce as well, which means a network error during
                // polling ends the attempt rather than leaving it for the callback.
                clearSavedNonce()
                awaitingAuthCallback = false
                handleLoginError(e)
            }
        }
    }

    /**
     * Called when the app returns to foreground from Telegram.
     * If polling is already running — do nothing.
     * If polling is dead but nonce exists in SavedStateHandle — try immediate
     * status check and exchange.
     */
    fun handleTelegramDeepLinkCallback() {
        Log.d(TAG, "handleTelegramDeepLinkCallback() — app returned from Telegram")
        // A live job will deliver the outcome itself, so starting a second one would double the
        // exchange.
        if (pollingJob?.isActive == true) {
            Log.d(TAG, "handleTelegramDeepLinkCallback(): polling active, nothing to do")
            return
        }
        // Try to recover nonce from SavedStateHandle
        val savedNonce = savedStateHandle.get<String>(KEY_PENDING_NONCE) ?: return
        val savedDeadline = savedStateHandle.get<Long>(KEY_NONCE_DEADLINE_MS) ?: return
        val remainingMs = savedDeadline - System.currentTimeMillis()
        // A deadline that has passed without a running job is reported as an Error state rather
        // than being reset quietly.
        if (remainingMs <= 0) {
            Log.d(TAG, "handleTelegramDeepLinkCallback(): saved nonce expired")
            clearSavedNonce()
            awaitingAuthCallback = false
            _state.value = LoginState.Error("Время ожидания истекло. Попробуйте снова.")
            return
        }

        Log.d(TAG, "handleTelegramDeepLinkCallback(): polling dead, attempting immediate check for saved nonce")
        _state.value = LoginState.Loading
        // The flag is raised again so that resetAuthPendingIfNeeded treats this Loading as a
        // pending Telegram login.
        awaitingAuthCallback = true

        pollingJob = viewModelScope.launch {
            try {
                // Try immediate status check — maybe confirmation already happened
                val status = telegramDeepLinkAuth.checkNonceStatus(savedNonce)
                if (status == "confirmed") {
                    Log.d(TAG, "handleTelegramDeepLinkCallback(): confirmed! Exchanging...")
                    val wrapper = telegramDeepLinkAuth.exchange(savedNonce)
                    authRepository.saveAuthResponse(wrapper, "telegram")
                    clearSavedNonce()
                    awaitingAuthCallback = false
                    _loginSuccess.emit(Unit)
                    return@launch
                }
                if (status != "pending") {
                    Log.d(TAG, "handleTelegramDeepLinkCallback(): nonce gone (status=$status)")
                    clearSavedNonce()
                    awaitingAuthCallback = false
                    _state.value = LoginState.Error("Время ожидания истекло. Попробуйте снова.")
                    return@launch
                }

                // Still pending — resume polling with remaining time
                Log.d(TAG, "handleTelegramDeepLinkCallback(): still pending, resuming polling")
                // remainingMs was measured before checkNonceStatus ran, so the time that request
                // took is not subtracted from the poll window.
                val confirmed = telegramDeepLinkAuth.pollForConfirmation(
                    nonce = savedNonce,
                    expiresIn = (remainingMs / 1000).toInt()
                )

                if (!confirmed) {
                    clearSavedNonce()
                    awaitingAuthCallback = false
                    _state.value = LoginState.Error("Время ожидания истекло. Попробуйте снова.")
                    return@launch
                }

                val wrapper = telegramDeepLinkAuth.exchange(savedNonce)
                authRepository.saveAuthResponse(wrapper, "telegram")
                clearSavedNonce()
                awaitingAuthCallback = false
                _loginSuccess.emit(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "handleTelegramDeepLinkCallback() failed: ${e.message}", e)
                clearSavedNonce()
                awaitingAuthCallback = false
                handleLoginError(e)
            }
        }
    }

    fun handleGoogleSignIn(data: Intent) {
        // Lowering the flag stops resetAuthPendingIfNeeded from turning the Loading state set
        // below back into Idle when the screen resumes after the Google result.
        awaitingAuthCallback = false
        viewModelScope.launch {
            _state.value = LoginState.Loading
            val result = authRepository.loginWithGoogle(data)
            if (result.isSuccess) {
                _loginSuccess.emit(Unit)
            } else {
                // A failed Result carries its exception, so this return would leave the state at
                // Loading only if none were present.
                val error = result.exceptionOrNull() ?: return@launch
                // A 409 with "email_registered_via_email" means the email already
                // exists as an email/password account: switch the user to the email form.
                if (error is HttpException && error.code() == 409) {
                    // Reading the error body can throw, and any such failure yields null, which
                    // sends the error down the generic handleLoginError path.
                    val body = try { error.response()?.errorBody()?.string() } catch (_: Exception) { null }
                    if (body?.contains("email_registered_via_email") == true) {
                        // Extract email from the Google result to pre-fill the email form
                        val googleEmail = extractGoogleEmail(data)
                        // If the address cannot be read from the intent, UseEmail carries an empty
                        // string.
                        _state.value = LoginState.UseEmail(googleEmail ?: "")
                        return@launch
                    }
                }
                handleLoginError(error)
            }
        }
    }

    private fun extractGoogleEmail(data: Intent): String? {
        return try {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            // getResult throws ApiException when the sign-in inside the intent failed, and the
            // catch below turns that into null.
            task.getResult(ApiException::class.java)?.email
        } catch (_: Exception) {
            null
        }
    }

    // --- Email auth ---

    fun onEmailSubmit(email: String) {
        // Both checks fail without a network call and without changing currentEmail or emailStep.
        if (email.isBlank()) {
            _state.value = LoginState.Error("Please enter your email")
            return
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            _state.value = LoginState.Error("Please enter a valid email")
            return
        }

        // The address is stored before the check request, so the later steps use it even when the
        // check fails.
        _currentEmail.value = email

        viewModelScope.launch {
            _state.value = LoginState.Loading
            val result = authRepository.checkEmail(email)
            result.onSuccess { checkResult ->
                when {
                    // An address that is not registered moves to the password step with
                    // NeedsRegistration. That state leads to onRegisterConfirm rather than
                    // onPasswordSubmit.
                    !checkResult.exists -> {
                        _emailStep.value = EmailStep.PASSWORD_INPUT
                        _state.value = LoginState.NeedsRegistration(email)
                    }
                    checkResult.provider == "google" -> {
                        _state.value = LoginState.UseGoogle(email)
                    }
                    else -> {
                        // exists && provider is not "google" → password login
                        _emailStep.value = EmailStep.PASSWORD_INPUT
                        _state.value = LoginState.Idle
                    }
                }
            }
            // Fallback: if check-email fails (network error, etc.), still allow password input
            result.onFailure {
                // A failed check request is treated as if the account exists: the form moves to
                // password entry, and the server's reply to the login decides the next step.
                _emailStep.value = EmailStep.PASSWORD_INPUT
                _state.value = LoginState.Idle
            }
        }
    }

    fun validatePassword(password: String): String? {
        // The rules are checked in order and only the first one that fails is reported. For
        // example, "abc" gets the length message, while "abcdefgh" gets the uppercase message.
        return when {
            password.length < 8 -> "Minimum 8 characters"
            !password.any { it.isUpperCase() } -> "Must contain an uppercase letter"
            !password.any { it.isLowerCase() } -> "Must contain a lowercase letter"
            !password.any { it.isDigit() } -> "Must contain a digit"
            else -> null
        }
    }

    /**
     * These checks repeat validatePassword's rules one at a time, so the threshold of 8 and the
     * character classes here must match it.
     */
    fun isPasswordLongEnough(password: String): Boolean = password.length >= 8
    fun hasUppercase(password: String): Boolean = password.any { it.isUpperCase() }
    fun hasLowercase(password: String): Boolean = password.any { it.isLowerCase() }
    fun hasDigit(password: String): Boolean = password.any { it.isDigit() }

    fun onPasswordSubmit(password: String) {
        // The email comes from the stored address rather than a parameter, so it is whatever
        // onEmailSubmit last accepted.
        val email = _currentEmail.value

        val passwordError = validatePassword(password)
        if (passwordError != null) {
            _state.value = LoginState.Error(passwordError)
            return
        }

        viewModelScope.launch {
            _state.value = LoginState.Loading
            val result = authRepository.authenticateWithEmail(email, password)
            // A success with a null user means the account exists but is unverified, so the form
            // moves to code entry.
            result.onSuccess { user ->
                if (user == null) {
                    // No user yet: email needs verification
                    _emailStep.value = EmailStep.VERIFY_CODE
                    _state.value = LoginState.NeedsVerification(email)
                } else {
                    _loginSuccess.emit(Unit)
                }
            }
            result.onFailure { error ->
                when (error) {
                    is EmailAuthException -> {
                        // The known email errors each map to a dedicated state that the UI can act
                        // on, and any other error falls through to the generic message.
                        when (error.error) {
                            EmailAuthError.WRONG_PASSWORD -> {
                                _state.value = LoginState.WrongPassword(email)
                            }
                            EmailAuthError.USER_NOT_FOUND -> {
                                // New user — need to confirm password for registration
                                _state.value = LoginState.NeedsRegistration(email)
                            }
                            EmailAuthError.EMAIL_REGISTERED_VIA_GOOGLE -> {
                                _state.value = LoginState.UseGoogle(email)
                            }
                            else -> handleLoginError(error)
                        }
                    }
                    else -> handleLoginError(error)
                }
            }
        }
    }

    fun onRegisterConfirm(password: String, confirmPassword: String) {
        // A new email comes here from onEmailSubmit without onPasswordSubmit, so the strength
        // rules are applied here too, before the match.
        val passwordError = validatePassword(password)
        if (passwordError != null) {
            _state.value = LoginState.Error(passwordError)
            return
        }
        if (password != confirmPassword) {
            _state.value = LoginState.Error("Passwords do not match")
            return
        }

        // The address is read only after both checks pass and is sent together with the password
        // to registerWithEmail.
        val email = _currentEmail.value
        viewModelScope.launch {
            _state.value = LoginState.Loading
            val result = authRepository.registerWithEmail(email, password)
            result.onSuccess {
                _emailStep.value = EmailStep.VERIFY_CODE
                _state.value = LoginState.NeedsVerification(email)
            }
            result.onFailure { handleLoginError(it) }
        }
    }

    fun onVerifyCode(code: String) {
        val email = _currentEmail.value

        // Only the length is checked, so a six-character code containing letters is still sent to
        // the server.
        if (code.length != 6) {
            _state.value = LoginState.Error("Please enter the 6-digit code")
            return
        }

        viewModelScope.launch {
            _state.value = LoginState.Loading
            val result = authRepository.verifyEmailCode(email, code)
            result.onSuccess {
                _loginSuccess.emit(Unit)
            }
            result.onFailure { handleLoginError(it) }
        }
    }

    fun onResendCode() {
        val email = _currentEmail.value
        viewModelScope.launch {
            _state.value = LoginState.Loading
            val result = authRepository.resendEmailCode(email)
            result.onSuccess {
                // A resend leaves emailStep unchanged and only restores NeedsVerification after
                // the Loading state.
                _state.value = LoginState.NeedsVerification(email)
            }
            result.onFailure { handleLoginError(it) }
        }
    }

    fun onForgotPassword() {
        val email = _currentEmail.value
        viewModelScope.launch {
            _state.value = LoginState.Loading
            // The reset request is sent with the stored address without checking it here, so an
            // empty address goes to the repository as is.
            val result = authRepository.resetPassword(email)
            result.onSuccess {
                _emailStep.value = EmailStep.RESET_CODE
                _state.value = LoginState.NeedsResetCode(email)
            }
            result.onFailure { handleLoginError(it) }
        }
    }

    fun onResetCodeSubmit(code: String, newPassword: String) {
        val email = _currentEmail.value

        // The code length is checked before the new password, so a short code is reported even if
        // the password is also weak.
        if (code.length != 6) {
            _state.value = LoginState.Error("Please enter the 6-digit code")
            return
        }

        val passwordError = validatePassword(newPassword)
        if (passwordError != null) {
            _state.value = LoginState.Error(passwordError)
            return
        }

        viewModelScope.launch {
            _state.value = LoginState.Loading
            val result = authRepository.confirmResetPassword(email, code, newPassword)
            result.onSuccess {
                _loginSuccess.emit(Unit)
            }
            result.onFailure { handleLoginError(it) }
        }
    }

    fun onBackToEmail() {
        _emailStep.value = EmailStep.EMAIL_INPUT
        // Clearing the address here means any later email step that is called before onEmailSubmit
        // sends an empty string.
        _currentEmail.value = ""
        _state.value = LoginState.Idle
    }

    fun onBackToPassword() {
        // The stored address is kept, so the password step continues with the same email.
        _emailStep.value = EmailStep.PASSWORD_INPUT
        _state.value = LoginState.Idle
    }

    /**
     * The token is passed on without any local check, and the result follows the same success and
     * error handling as the other logins.
     */
    fun loginWithQr(token: String) {
        viewModelScope.launch {
            _state.value = LoginState.Loading
            val result = authRepository.loginWithQr(token)
            result.onSuccess {
                _loginSuccess.emit(Unit)
            }
            result.onFailure { handleLoginError(it) }
        }
    }

    fun clearError() {
        // Only these four states are treated as dismissible. Loading and the NeedsRegistration,
        // NeedsVerification and NeedsResetCode states are left as they are.
        val current = _state.value
        if (current is LoginState.Error || current is LoginState.WrongPassword
            || current is LoginState.UseGoogle || current is LoginState.UseEmail) {
            _state.value = LoginState.Idle
        }
    }

    /**
     * Called by Activity.onResume() — if the user returned to the app without
     * completing login, reset Loading → Idle.
     * If polling is running in background — do nothing.
     */
    fun resetAuthPendingIfNeeded() {
        // A running Telegram job will finish and set the state itself, so resetting it here would
        // hide a login still in progress.
        if (pollingJob?.isActive == true) {
            Log.d(TAG, "resetAuthPendingIfNeeded(): polling active, skipping reset")
            return
        }
        // Both conditions are needed. A Loading state from email or QR has the flag false and is
        // left alone.
        if (awaitingAuthCallback && _state.value is LoginState.Loading) {
            Log.d(TAG, "resetAuthPendingIfNeeded(): user returned without completing auth, resetting to Idle")
            awaitingAuthCallback = false
            _state.value = LoginState.Idle
        }
    }

    private fun handleLoginError(error: Throwable) {
        // Every generic failure is shown as whatever text ApiErrorParser extracts from the
        // throwable.
        val message = ApiErrorParser.extractMessage(error)
        _state.value = LoginState.Error(message)
    }
}
