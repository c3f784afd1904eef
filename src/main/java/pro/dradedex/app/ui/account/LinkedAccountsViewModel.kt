/*
 * Backs a screen for linking and unlinking sign-in providers (Google, Telegram and email) on the
 * current account, and publishes the linked provider list, a linking status, a loading flag and
 * the email-flow step as StateFlows. Each action runs in viewModelScope, sets the status to
 * Loading, and ends in Success or Error with a readable message. A successful link, verify or
 * unlink replaces the provider list with the one the server returns. Email linking takes two
 * calls: linkEmail sends a code and stores the address in _pendingLinkEmail, then
 * verifyEmailLinkCode and resendEmailLinkCode reuse it until the flow ends or is reset.
 */
package pro.dradedex.app.ui.account

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.sentry.android.core.SentryLogcatAdapter
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import pro.dradedex.app.auth.google.GoogleAuthService
import pro.dradedex.app.auth.telegram.TelegramAuthService
import pro.dradedex.app.data.api.RetryAfterParser
import pro.dradedex.app.data.api.DradeDexApi
import pro.dradedex.app.data.api.queryMapJson
import pro.dradedex.app.data.api.models.EmailResendRequest
import pro.dradedex.app.data.api.models.LinkEmailRequest
import pro.dradedex.app.data.api.models.LinkEmailVerifyRequest
import pro.dradedex.app.data.api.models.LinkGoogleRequest
import pro.dradedex.app.data.api.models.LinkTelegramRequest
import pro.dradedex.app.data.api.models.ProviderInfo
import pro.dradedex.app.data.local.SecureStorage
import pro.dradedex.app.util.SentryReporter
import retrofit2.HttpException

@HiltViewModel
class LinkedAccountsViewModel @Inject constructor(
    private val api: DradeDexApi,
    private val secureStorage: SecureStorage,
    private val googleAuth: GoogleAuthService,
    private val telegramAuth: TelegramAuthService
) : ViewModel() {

    companion object {
        private const val TAG = "DradeDex.LinkedAccVM"
    }

    /**
     * Holds the server's provider list, or a single cached login provider if the first fetch
     * fails.
     */
    private val _providers = MutableStateFlow<List<ProviderInfo>>(emptyList())
    val providers: StateFlow<List<ProviderInfo>> = _providers.asStateFlow()

    private val _linkingState = MutableStateFlow<LinkingState>(LinkingState.Idle)
    val linkingState: StateFlow<LinkingState> = _linkingState.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Lets the UI tell "not fetched yet" from "fetched and empty"; it stays false when the fetch
     * fails and no login provider is cached.
     */
    private val _providersLoaded = MutableStateFlow(false)
    val providersLoaded: StateFlow<Boolean> = _providersLoaded.asStateFlow()

    private val _emailLinkStep = MutableStateFlow(EmailLinkStep.FORM)
    val emailLinkStep: StateFlow<EmailLinkStep> = _emailLinkStep.asStateFlow()
    /**
     * Carries the address from linkEmail to the verify and resend calls; a blank value makes both
     * of them do nothing beyond their own checks.
     */
    private var _pendingLinkEmail = ""

    /**
     * Providers are fetched as soon as the ViewModel is created.
     */
    init {
        loadProviders()
    }

    /**
     * Fetches the linked providers and toggles isLoading around the call; the finally block clears
     * the flag on every path, including the early return@launch below.
     */
    fun loadProviders() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val response = api.getLinkedProviders()
                _providers.value = response.providers
                _providersLoaded.value = true
                Log.d(TAG, "Loaded ${response.providers.size} linked providers")
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "Failed to load providers: ${e.message}")
                // Fallback: show at least the login provider if API fails
                if (_providers.value.isEmpty()) {
                    val loginProvider = secureStorage.getLoginProvider()
                    if (loginProvider != null) {
                        _providers.value = listOf(ProviderInfo(loginProvider, null))
                        _providersLoaded.value = true
                        Log.d(TAG, "Using cached login provider: $loginProvider")
                    }
                }
                // Only show error if it's NOT a session-expired (401) issue
                if (!(e is HttpException && e.code() == 401)) {
                    // parseErrorMessage returns null only when it has neither a body nor an
                    // exception message; in that case no error is published and the coroutine
                    // exits.
                    _linkingState.value = LinkingState.Error(parseErrorMessage(e) ?: return@launch)
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun getGoogleSignInIntent(): Intent {
        // Clears any old result so a stale message doesn't show while the Google picker is open;
        // signOut runs before the intent is built.
        _linkingState.value = LinkingState.Idle
        googleAuth.signOut()
        return googleAuth.getSignInIntent()
    }

    fun startTelegramLink(activity: Activity) {
        telegramAuth.startLinkAuth(activity)
    }

    /**
     * A null token means Google sign-in produced no ID token; the error is reported at once and
     * the server is not called.
     */
    fun handleGoogleLinkResult(idToken: String?) {
        if (idToken == null) {
            _linkingState.value = LinkingState.Error("Google sign-in failed")
            return
        }
        viewModelScope.launch {
            _linkingState.value = LinkingState.Loading
            try {
                val response = api.linkGoogle(
                    toQueryMap(LinkGoogleRequest.serializer(), LinkGoogleRequest(idToken))
                )
                _providers.value = response.linkedProviders
                _linkingState.value = LinkingState.Success("Google account linked successfully")
                Log.d(TAG, "Google linked, total providers: ${response.count}")
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "Failed to link Google: ${e.message}")
                _linkingState.value = LinkingState.Error(
                    parseErrorMessage(e) ?: "Failed to link Google account"
                )
            }
        }
    }

    fun handleTelegramLinkResult(data: LinkTelegramRequest) {
        viewModelScope.launch {
            _linkingState.value = LinkingState.Loading
            try {
                val response = api.linkTelegram(
                    toQueryMap(LinkTelegramRequest.serializer(), data)
                )
                _providers.value = response.linkedProviders
                _linkingState.value = LinkingState.Success("Telegram account linked successfully")
                Log.d(TAG, "Telegram linked, total providers: ${response.count}")
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "Failed to link Telegram: ${e.message}")
                _linkingState.value = LinkingState.Error(
                    parseErrorMessage(e) ?: "Failed to link Telegram account"
                )
            }
        }
    }

    /**
     * Checks the password locally before any request: at least 8 characters with one uppercase
     * letter, one lowercase letter and one digit. For example "Abcdefg1" passes and "abcdefg1"
     * fails for lack of an uppercase letter. A blank email gets the same message.
     */
    fun linkEmail(email: String, password: String) {
        val hasUpperCase = password.any { it.isUpperCase() }
        val hasLowerCase = password.any { it.isLowerCase() }
        val hasDigit = password.any { it.isDigit() }
        val isValidPassword = password.length >= 8 && hasUpperCase && hasLowerCase && hasDigit
        if (email.isBlank() || !isValidPassword) {
            _linkingState.value = LinkingState.Error(
                "Password must be at least 8 characters with uppercase, lowercase, and digit"
            )
            return
        }
        // Store email for the verify step
        _pendingLinkEmail = email
        viewModelScope.launch {
            _linkingState.value = LinkingState.Loading
            try {
                val stepResponse = api.linkEmail(
                    toQueryMap(LinkEmailRequest.serializer(), LinkEmailRequest(email, password))
                )
                // On success only the step changes; the provider list is updated later, by the
                // verify call.
                _emailLinkStep.value = EmailLinkStep.VERIFY_CODE
                _linkingState.value = LinkingState.Idle // clear loading spinner; UI shows via emailLinkStep
                Log.d(TAG, "Email link: code sent to ${stepResponse.email}, expires in ${stepResponse.expiresIn}s")
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "Email link step 1 failed: ${e.message}")
                _linkingState.value = LinkingState.Error(
                    parseLinkEmailError(e) ?: "Failed to send verification code"
                )
            }
        }
    }

    fun verifyEmailLinkCode(code: String) {
        val email = _pendingLinkEmail
        // Only the length is checked here, so any 6 characters reach the server. A blank pending
        // email means linkEmail has not succeeded in setting one, or the flow was reset.
        if (email.isBlank() || code.length != 6) {
            _linkingState.value = LinkingState.Error("Enter a valid 6-digit code")
            return
        }
        viewModelScope.launch {
            _linkingState.value = LinkingState.Loading
            try {
                val response = api.verifyLinkEmail(
                    toQueryMap(LinkEmailVerifyRequest.serializer(), LinkEmailVerifyRequest(email, code))
                )
                _providers.value = response.linkedProviders
                // Success returns the flow to FORM and clears the pending email, so a later resend
                // or verify call does nothing until linkEmail runs again.
                _linkingState.value = LinkingState.Success("Email linked successfully! You can now sign in with email.")
                _emailLinkStep.value = EmailLinkStep.FORM // back to normal state
                _pendingLinkEmail = ""
                Log.d(TAG, "Email link verified, total providers: ${response.count}")
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "Email link verify failed: ${e.message}")
                val errorMsg = parseVerifyLinkError(e)
                _linkingState.value = LinkingState.Error(errorMsg ?: "Verification failed")
                // If session expired, return to form
                if (errorMsg?.lowercase()?.contains("start over") == true) {
                    _emailLinkStep.value = EmailLinkStep.FORM
                    _pendingLinkEmail = ""
                }
            }
        }
    }

    fun resendEmailLinkCode() {
        val email = _pendingLinkEmail
        // Without a pending email there is nothing to resend, so the call does nothing.
        if (email.isBlank()) return
        viewModelScope.launch {
            _linkingState.value = LinkingState.Loading
            try {
                // Use the regular /v1/auth/email/resend endpoint
                api.resendEmailCode(
                    toQueryMap(EmailResendRequest.serializer(), EmailResendRequest(email))
                )
                _linkingState.value = LinkingState.Success("Verification code resent to $email")
                Log.d(TAG, "Email link code resent to $email")
            } catch (e: Exception) {
                // Maps the failure to a message. A 429 uses RetryAfterParser's delay, a body
                // containing resend_cooldown gets a generic wait message, and anything else falls
                // back to the exception message.
                val friendly = when {
                    e is HttpException -> {
                        // The error body is read once, up front, and any read failure becomes an
                        // empty string.
                        val body = try { e.response()?.errorBody()?.string() ?: "" } catch (_: Exception) { "" }
                        when {
                            e.code() == 429 -> {
                                val delayMs = RetryAfterParser.parse(e)
                                val delay = RetryAfterParser.formatHumanDelay(delayMs)
                                // The breadcrumb records the delay in whole seconds, for example
                                // 90500 ms becomes "90".
                                SentryReporter.addBreadcrumb(
                                    "auth_throttle",
                                    "HTTP 429 from /v1/auth/email/resend (link flow)",
                                    mapOf("retry_after_s" to (delayMs / 1_000L).toString())
                                )
                                "Please wait $delay before requesting a new code"
                            }
                            body.lowercase().contains("resend_cooldown") -> "Please wait before requesting a new code"
                            else -> e.message ?: "Failed to resend code"
                        }
                    }
                    else -> e.message ?: "Failed to resend code"
                }
                _linkingState.value = LinkingState.Error(friendly)
                SentryLogcatAdapter.e(TAG, "Email link resend failed: ${e.message}")
            }
        }
    }

    /**
     * Returns to the form and drops the pending address without touching linkingState or the
     * provider list.
     */
    fun resetEmailLinkFlow() {
        _emailLinkStep.value = EmailLinkStep.FORM
        _pendingLinkEmail = ""
    }

    /**
     * Error mapping for the first email step. The error codes found in the body are checked before
     * the status code, so a 409 whose body contains provider_taken gets the provider_taken
     * message. A non-HTTP failure returns its message, which may be null; the caller then uses its
     * own default.
     */
    private fun parseLinkEmailError(e: Exception): String? {
        if (e !is HttpException) return e.message
        val body = try { e.response()?.errorBody()?.string() ?: "" } catch (_: Exception) { "" }
        val lowerBody = body.lowercase()
        Log.d(TAG, "linkEmail error HTTP ${e.code()} body: $body")
        return when {
            lowerBody.contains("email_already_linked") -> "An email is already linked to your account"
            lowerBody.contains("email_already_registered") -> "This email is already registered. Try logging in with it."
            lowerBody.contains("email_registered_via_google") -> "This email is linked to a Google account. Use Google Sign-In instead."
            lowerBody.contains("provider_taken") -> "This email is linked to another user's account"
            e.code() == 503 -> "Email authentication is temporarily disabled"
            // For a 409 with a body such as {"error":"Email in use"}, extractJsonError yields
            // "Email in use"; with no such field the fixed text is used.
            e.code() == 409 -> extractJsonError(body) ?: "Email already in use"
            else -> parseErrorMessage(e)
        }
    }

    /**
     * Error mapping for code verification. The status codes 401, 410 and 429 are used only when no
     * known error code is found in the body; anything else goes to parseErrorMessage.
     */
    private fun parseVerifyLinkError(e: Exception): String? {
        if (e !is HttpException) return e.message
        val body = try { e.response()?.errorBody()?.string() ?: "" } catch (_: Exception) { "" }
        val lowerBody = body.lowercase()
        Log.d(TAG, "verifyLinkEmail error HTTP ${e.code()} body: $body")
        return when {
            lowerBody.contains("invalid_verification_code") -> "Wrong code. Please try again."
            lowerBody.contains("link_expired") -> "Session expired. Please start over."
            lowerBody.contains("verification_code_expired") -> "Code expired. Please request a new one."
            lowerBody.contains("too_many_attempts") -> "Too many failed attempts. Request a new code."
            lowerBody.contains("provider_already_linked") -> "Email is already linked to your account"
            lowerBody.contains("provider_taken") -> "This email is linked to another user's account"
            e.code() == 401 -> "Invalid verification code"
            e.code() == 410 -> "Code expired. Please start over."
            e.code() == 429 -> {
                val delayMs = RetryAfterParser.parse(e)
                val delay = RetryAfterParser.formatHumanDelay(delayMs)
                SentryReporter.addBreadcrumb(
                    "auth_throttle",
                    "HTTP 429 from /v1/auth/link/email/verify",
                    mapOf("retry_after_s" to (delayMs / 1_000L).toString())
                )
                "Too many attempts. Please wait $delay and try again."
            }
            else -> parseErrorMessage(e)
        }
    }

    /**
     * Takes the first "error" string value found with a regex, not a JSON parser. The capture
     * stops at the next double quote, so {"error": "Taken"} gives "Taken", and a body with no
     * match gives null.
     */
    private fun extractJsonError(body: String): String? {
        if (body.isBlank()) return null
        // Simple extraction of "error" field from JSON response
        val match = Regex("\"error\"\\s*:\\s*\"([^\"]+)\"").find(body)
        return match?.groupValues?.get(1)
    }

    /**
     * The server's response replaces the provider list. The success text capitalises the provider
     * name, so "telegram" gives "Telegram unlinked".
     */
    fun unlinkProvider(provider: String) {
        viewModelScope.launch {
            _linkingState.value = LinkingState.Loading
            try {
                val response = api.unlinkProvider(provider)
                _providers.value = response.linkedProviders
                _linkingState.value = LinkingState.Success("${provider.replaceFirstChar { it.uppercase() }} unlinked")
                Log.d(TAG, "$provider unlinked, remaining: ${response.count}")
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "Failed to unlink $provider: ${e.message}")
                _linkingState.value = LinkingState.Error(
                    parseErrorMessage(e) ?: "Failed to unlink $provider"
                )
            }
        }
    }

    /**
     * Resets the status to Idle.
     */
    fun clearLinkingState() {
        _linkingState.value = LinkingState.Idle
    }

    // Flattens a request into query/form fields: nulls are dropped, primitives keep their raw content
    private fun <T> toQueryMap(serializer: SerializationStrategy<T>, request: T): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        // Each field is kept under its own name in encoding order, because LinkedHashMap keeps
        // insertion order. A string value "abc" becomes abc without quotes and a number 6 becomes
        // "6", while a nested object or array is kept as its JSON text.
        for ((key, value) in queryMapJson.encodeToJsonElement(serializer, request).jsonObject) {
            if (value is JsonNull) continue
            map[key] = if (value is JsonPrimitive) value.content else value.toString()
        }
        return map
    }

    /**
     * Generic error mapping used by most actions. For an HttpException, the status code and raw
     * error body are used. For any other exception, the code is 0 and the exception message stands
     * in for the body, so only the substring checks and the final fallback can match.
     */
    private fun parseErrorMessage(e: Exception): String? {
        val (httpCode, body) = if (e is HttpException) {
            val errorBody = try { e.response()?.errorBody()?.string() } catch (_: Exception) { null }
            Log.d(TAG, "HTTP ${e.code()} body: $errorBody")
            Pair(e.code(), errorBody ?: "")
        } else {
            Pair(0, e.message ?: "")
        }
        val lowerBody = body.lowercase()
        // Order matters because the checks are substring tests. "already_linked" is checked first,
        // so bodies containing email_already_linked or provider_already_linked also get the
        // generic "already linked" message.
        return when {
            lowerBody.contains("already_linked") -> "This provider is already linked to your account"
            lowerBody.contains("provider_taken") -> "This account is already linked to another user"
            lowerBody.contains("last_provider") -> "Cannot unlink your only login method"
            lowerBody.contains("not_linked") -> "This provider is not linked"
            lowerBody.contains("email_registered_via_google") -> "This email is linked to a Google account"
            lowerBody.contains("link_expired") -> "Session expired. Please start over."
            lowerBody.contains("too_many_attempts") -> "Too many attempts. Please wait and try again."
            httpCode == 401 -> "Session expired -- please log in again"
            httpCode == 409 -> "Conflict: account already linked"
            httpCode == 410 -> "Session expired. Please start over."
            // Any 5xx becomes a retry hint, for example 502 gives "Server error (502) -- try again
            // later"; other unmatched bodies are shown cut to 120 characters.
            httpCode in 500..599 -> "Server error ($httpCode) -- try again later"
            else -> if (body.isNotEmpty()) body.take(120) else e.message
        }
    }
}
