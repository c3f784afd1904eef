/*
 * Wraps the DradeDex API's email endpoints (email check, login, registration, code verification,
 * code resend, and reset request and confirmation) and returns every outcome as a Kotlin Result
 * instead of throwing. Each request model is flattened by buildJsonRequest into a string map
 * before it reaches the api, and the login, register, verify and confirm requests also carry the
 * device id and name from DeviceUtils. HTTP failures are sorted by status code and by lowercase
 * substring matches on the raw error body into EmailAuthException values, falling back to
 * extractErrorMessage. Other exceptions are logged and returned unchanged, and every method except
 * checkEmail also reports them to SentryReporter. A success holding null from authenticate or
 * register tells the caller to move to the verification-code step.
 */
package pro.dradedex.app.auth.email

import android.util.Log
import javax.inject.Inject
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.serializer
import pro.dradedex.app.data.api.RetryAfterParser
import pro.dradedex.app.data.api.DradeDexApi
import pro.dradedex.app.data.api.models.AuthResponse
import pro.dradedex.app.data.api.models.EmailCheckResponse
import pro.dradedex.app.data.api.models.EmailLoginRequest
import pro.dradedex.app.data.api.models.EmailRegisterRequest
import pro.dradedex.app.data.api.models.EmailResendRequest
import pro.dradedex.app.data.api.models.EmailResetPasswordConfirmRequest
import pro.dradedex.app.data.api.models.EmailResetPasswordRequest
import pro.dradedex.app.data.api.models.EmailVerifyCodeRequest
import pro.dradedex.app.data.api.queryMapJson
import pro.dradedex.app.util.DeviceUtils
import pro.dradedex.app.util.SentryReporter
import retrofit2.HttpException

/**
 * Handles email/password authentication: login check, register, and verification code flow.
 */
class EmailAuthService @Inject constructor(
    private val api: DradeDexApi,
    private val deviceUtils: DeviceUtils
) {
    companion object {
        private const val TAG = "DradeDex.EmailAuth"
    }

    /**
     * Check if email exists in the system.
     */
    suspend fun checkEmail(email: String): Result<EmailCheckResponse> {
        Log.d(TAG, "checkEmail() email=$email")
        // Any failure here, HttpException included, is returned as it is, with no classification
        // into EmailAuthError and no Sentry report.
        return try {
            val result = api.checkEmail(email)
            Log.d(TAG, "checkEmail() exists=${result.exists} provider=${result.provider}")
            Result.success(result)
        } catch (e: Exception) {
            Log.e(TAG, "checkEmail() FAILED: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Login with email and password.
     * Returns [AuthResponse] on success. On failure, returns specific error info.
     */
    suspend fun authenticate(email: String, password: String): Result<AuthResponse?> {
        Log.d(TAG, "authenticate() email=$email")
        return try {
            // The device id and name travel with the credentials, so the server can tie the issued
            // session to this device.
            val body = buildJsonRequest(EmailLoginRequest(
                email = email,
                password = password,
                deviceId = deviceUtils.deviceId,
                deviceName = deviceUtils.deviceName
            ))
            val response = api.loginWithEmail(body)
            Log.d(TAG, "authenticate() login SUCCESS")
            Result.success(response)
        } catch (e: HttpException) {
            val httpCode = e.code()
            // The error body is read once and reused for every check below. If reading it throws,
            // the empty string makes every body-based check fail, and the generic "Login failed
            // (HTTP n)" message is used.
            val rawError = try { e.response()?.errorBody()?.string() ?: "" } catch (_: Exception) { "" }
            // Lowercasing makes the substring checks below case-insensitive.
            val errorLower = rawError.lowercase()
            Log.d(TAG, "authenticate() login failed: HTTP $httpCode body=$rawError")

            // Email registered via Google
            if (httpCode == 409 && errorLower.contains("email_registered_via_google")) {
                Log.d(TAG, "authenticate() email registered via Google")
                return Result.failure(EmailAuthException(
                    "This email is registered via Google. Please use Google Sign-In.",
                    EmailAuthError.EMAIL_REGISTERED_VIA_GOOGLE
                ))
            }

            // User not found -> caller should show registration
            if (httpCode == 404 || errorLower.contains("not_found") || errorLower.contains("user_not_found")) {
                Log.d(TAG, "authenticate() user not found, signalling registration")
                return Result.failure(EmailAuthException(
                    "No account found for this email",
                    EmailAuthError.USER_NOT_FOUND
                ))
            }

            // Not verified -> resend code
            if (httpCode == 403 && (errorLower.contains("not_verified") || errorLower.contains("email_not_verified"))) {
                Log.d(TAG, "authenticate() account not verified, resending code")
                // Resend verification code; a failure here is non-fatal
                try {
                    // resendCode catches its own exceptions and returns a Result, and that Result
                    // is ignored here. A rate-limited or failed resend therefore still ends in
                    // success(null).
                    resendCode(email)
                } catch (resendError: Exception) {
                    Log.w(TAG, "authenticate() resendCode failed (non-fatal): ${resendError.message}")
                }
                // Returning success(null) instead of a failure lets the caller tell "go enter the
                // code" apart from a real login error.
                return Result.success(null) // null = not authenticated, go to verify step
            }

            // Wrong password
            if (httpCode == 401 || errorLower.contains("invalid_credentials")) {
                Log.d(TAG, "authenticate() invalid_credentials -> wrong password")
                return Result.failure(EmailAuthException(
                    "Wrong password",
                    EmailAuthError.WRONG_PASSWORD
                ))
            }

            // Wrong password variant
            if (errorLower.contains("wrong_password")) {
                return Result.failure(EmailAuthException(
                    "Wrong password. Forgot your password?",
                    EmailAuthError.WRONG_PASSWORD
                ))
            }

            // Other error
            val message = extractErrorMessage(rawError) ?: "Login failed (HTTP $httpCode)"
            Result.failure(EmailAuthException(message))
        } catch (e: Exception) {
            Log.e(TAG, "authenticate() error: ${e.message}", e)
            SentryReporter.captureException(e, "EmailAuthService")
            Result.failure(e)
        }
    }

    /**
     * Register a new account with email and password.
     * Returns success if registration triggered (verification code sent).
     */
    suspend fun register(email: String, password: String): Result<AuthResponse?> {
        return try {
            val body = buildJsonRequest(EmailRegisterRequest(
                email = email,
                password = password,
                deviceId = deviceUtils.deviceId,
                deviceName = deviceUtils.deviceName
            ))
            val response = api.registerWithEmail(body)
            Log.d(TAG, "register() SUCCESS -> verification code sent to ${response.email}")
            // Only the response's email is used, for the log. The null result sends the caller to
            // the same verify step as an unverified login.
            Result.success(null) // null = not yet authenticated, need verification
        } catch (e: HttpException) {
            val httpCode = e.code()
            val rawError = try { e.response()?.errorBody()?.string() ?: "" } catch (_: Exception) { "" }
            val errorLower = rawError.lowercase()
            Log.d(TAG, "register() failed: HTTP $httpCode body=$rawError")

            // Email registered via Google
            if (httpCode == 409 && errorLower.contains("email_registered_via_google")) {
                return Result.failure(EmailAuthException(
                    "This email is registered via Google. Please use Google Sign-In.",
                    EmailAuthError.EMAIL_REGISTERED_VIA_GOOGLE
                ))
            }

            // Already registered (409 = conflict)
            if (httpCode == 409 || errorLower.contains("already_exists") || errorLower.contains("email_taken")) {
                return Result.failure(EmailAuthException(
                    "This email is already registered. Try logging in or reset your password.",
                    EmailAuthError.EMAIL_TAKEN
                ))
            }

            val message = extractErrorMessage(rawError) ?: "Registration failed (HTTP $httpCode)"
            Result.failure(EmailAuthException(message))
        } catch (e: Exception) {
            Log.e(TAG, "register() error: ${e.message}", e)
            SentryReporter.captureException(e, "EmailAuthService")
            Result.failure(e)
        }
    }

    /**
     * Verify email with the code sent to the user's email.
     */
    suspend fun verifyCode(email: String, code: String): Result<AuthResponse> {
        return try {
            val body = buildJsonRequest(EmailVerifyCodeRequest(
                email = email,
                code = code,
                deviceId = deviceUtils.deviceId,
                deviceName = deviceUtils.deviceName
            ))
            val response = api.verifyEmailCode(body)
            Log.d(TAG, "verifyCode() SUCCESS")
            Result.success(response)
        } catch (e: HttpException) {
            val rawError = try { e.response()?.errorBody()?.string() ?: "" } catch (_: Exception) { "" }
            val errorLower = rawError.lowercase()

            // The invalid-code markers are tested before "expired", so a body containing both gets
            // the invalid-code message.
            val message = when {
                errorLower.contains("invalid_code") || errorLower.contains("wrong_code") ->
                    "Invalid verification code. Please try again."
                errorLower.contains("expired") ->
                    "Verification code expired. Request a new one."
                else -> extractErrorMessage(rawError) ?: "Verification failed (HTTP ${e.code()})"
            }
            // Every HTTP failure here is tagged INVALID_CODE, including expired codes and the
            // generic fallback message.
            Result.failure(EmailAuthException(message, EmailAuthError.INVALID_CODE))
        } catch (e: Exception) {
            Log.e(TAG, "verifyCode() error: ${e.message}", e)
            SentryReporter.captureException(e, "EmailAuthService")
            Result.failure(e)
        }
    }

    /**
     * Resend the verification code to the user's email.
     */
    suspend fun resendCode(email: String): Result<Unit> {
        return try {
            val body = buildJsonRequest(EmailResendRequest(email))
            api.resendEmailCode(body)
            Log.d(TAG, "resendCode() SUCCESS")
            Result.success(Unit)
        } catch (e: HttpException) {
            val rawError = try { e.response()?.errorBody()?.string() ?: "" } catch (_: Exception) { "" }
            val errorLower = rawError.lowercase()
            val message = when {
                // RetryAfterParser takes the wait from the HttpException, and formatHumanDelay
                // turns it into text for the message.
                e.code() == 429 || errorLower.contains("rate_limit") -> {
                    val delay = RetryAfterParser.parse(e)
                    "Please wait ${RetryAfterParser.formatHumanDelay(delay)} before requesting a new code"
                }
                else -> extractErrorMessage(rawError) ?: "Failed to resend code"
            }
            // Every HTTP failure from resend is tagged RATE_LIMITED, even those that reach the
            // generic else branch.
            Result.failure(EmailAuthException(message, EmailAuthError.RATE_LIMITED))
        } catch (e: Exception) {
            Log.e(TAG, "resendCode() error: ${e.message}", e)
            SentryReporter.captureException(e, "EmailAuthService")
            Result.failure(e)
        }
    }

    /**
     * Request a password reset code sent to the user's email.
     */
    suspend fun resetPassword(email: String): Result<Unit> {
        return try {
            val body = buildJsonRequest(EmailResetPasswordRequest(email))
            api.resetPassword(body)
            Log.d(TAG, "resetPassword() SUCCESS -> reset code sent")
            Result.success(Unit)
        } catch (e: HttpException) {
            val rawError = try { e.response()?.errorBody()?.string() ?: "" } catch (_: Exception) { "" }
            val errorLower = rawError.lowercase()
            val message = when {
                // The 404 check comes first, so a 404 body that also mentions rate_limit is still
                // reported as a missing account.
                e.code() == 404 || errorLower.contains("not_found") ->
                    "No account found with this email"
                e.code() == 429 || errorLower.contains("rate_limit") -> {
                    val delay = RetryAfterParser.parse(e)
                    "Please wait ${RetryAfterParser.formatHumanDelay(delay)} before requesting another reset"
                }
                else -> extractErrorMessage(rawError) ?: "Failed to send reset code"
            }
            // Reset request failures carry no EmailAuthError tag, only a message.
            Result.failure(EmailAuthException(message))
        } catch (e: Exception) {
            Log.e(TAG, "resetPassword() error: ${e.message}", e)
            SentryReporter.captureException(e, "EmailAuthService")
            Result.failure(e)
        }
    }

    /**
     * Confirm password reset with the reset code and new password.
     */
    suspend fun confirmResetPassword(email: String, code: String, newPassword: String): Result<AuthResponse> {
        return try {
            val body = buildJsonRequest(EmailResetPasswordConfirmRequest(
                email = email,
                code = code,
                newPassword = newPassword,
                deviceId = deviceUtils.deviceId,
                deviceName = deviceUtils.deviceName
            ))
            val response = api.confirmResetPassword(body)
            Log.d(TAG, "confirmResetPassword() SUCCESS")
            Result.success(response)
        } catch (e: HttpException) {
            val rawError = try { e.response()?.errorBody()?.string() ?: "" } catch (_: Exception) { "" }
            val errorLower = rawError.lowercase()
            val message = when {
                errorLower.contains("invalid_code") || errorLower.contains("wrong_code") ->
                    "Invalid reset code. Please try again."
                errorLower.contains("expired") ->
                    "Reset code expired. Request a new one."
                else -> extractErrorMessage(rawError) ?: "Password reset failed (HTTP ${e.code()})"
            }
            // As in verifyCode, every HTTP failure is tagged INVALID_CODE, whichever message was
            // chosen.
            Result.failure(EmailAuthException(message, EmailAuthError.INVALID_CODE))
        } catch (e: Exception) {
            Log.e(TAG, "confirmResetPassword() error: ${e.message}", e)
            SentryReporter.captureException(e, "EmailAuthService")
            Result.failure(e)
        }
    }

    /**
     * This returns the capture group from the first pattern that matches, trying "error" before
     * "message". For example, {"message":"Bad input","error":"code_used"} yields "code_used". A
     * blank body gives null right away, and so does a body where neither key has a non-empty
     * quoted string value.
     */
    private fun extractErrorMessage(errorBody: String): String? {
        if (errorBody.isBlank()) return null
        val patterns = listOf(
            """"error"\s*:\s*"([^"]+)"""",
            """"message"\s*:\s*"([^"]+)""""
        )
        for (pattern in patterns) {
            // The Regex is built anew on each pass. The patterns are not anchored, so a matching
            // key anywhere in the body, nested objects included, is accepted.
            val match = Regex(pattern).find(errorBody)
            if (match != null) return match.groupValues[1]
        }
        return null
    }

    /**
     * Encodes a request into a flat query map; null fields are skipped,
     * primitives use their content and anything else its JSON text.
     */
    private inline fun <reified T> buildJsonRequest(request: T): Map<String, String> {
        // The reified T lets serializer<T>() resolve the request model's serializer at each call
        // site without passing a class reference.
        val element = queryMapJson.encodeToJsonElement(serializer<T>(), request)
        // LinkedHashMap keeps the keys in the order the serializer emitted them.
        val map = LinkedHashMap<String, String>()
        // jsonObject throws if the request does not encode to a JSON object. Every caller runs
        // this inside a try, so such an error becomes a failed Result.
        for ((key, value) in element.jsonObject) {
            if (value is JsonNull) continue
            // For example, a string field "abc" becomes abc without quotes through content,
            // whereas toString on the primitive would give the quoted "abc".
            map[key] = if (value is JsonPrimitive) value.content else value.toString()
        }
        return map
    }
}
