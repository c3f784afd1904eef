/*
 * Turns failed API responses and other throwables into VpnError values or into short messages for
 * the user. Both parse overloads read the Retrofit error body and, if it is not blank, pass it to
 * parseErrorBody. That method tries a flat "error" string, then a nested "error" object, then the
 * top-level object, and parseErrorByCode maps known backend codes to specific VpnError types.
 * parseException sends HttpException down this path and every other throwable to
 * VpnError.fromException. extractMessage reads the body on its own. An OkHttp body can be read
 * only once, so whichever reader runs first on an exception gets its content.
 */
package pro.dradedex.app.data.api

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import pro.dradedex.app.domain.model.VpnError
import pro.dradedex.app.util.SentryReporter
import retrofit2.HttpException
import retrofit2.Response

/**
 * Centralized API error parsing utility.
 *
 * Converts API errors to VpnError instances.
 */
object ApiErrorParser {

    private const val TAG = "DradeDex.ApiErrorParser"

    /**
     * ignoreUnknownKeys lets extra backend fields pass. isLenient also accepts loosely formatted
     * JSON, such as unquoted strings.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Parse an HttpException into VpnError.
     */
    fun parse(exception: HttpException): VpnError {
        val response = exception.response()
        val httpCode = exception.code()

        // Always extract errorBody from Response if available
        val errorBody = try {
            // If the body cannot be read, the failure is logged and treated like an empty body, so
            // the result falls through to the http_<code> fallback below.
            response?.errorBody()?.string()
        } catch (e: Exception) {
            SentryLogcatAdapter.w(TAG, "Failed to read error body", e)
            null
        }

        Log.d(TAG, "Parsing HTTP $httpCode error: $errorBody")

        // An empty 502, for example, yields code "http_502" with message "HTTP 502".
        if (!errorBody.isNullOrBlank()) {
            return parseErrorBody(errorBody, httpCode)
        }

        // Fallback for HTTP errors with empty body
        return VpnError.fromApiError(
            code = "http_$httpCode",
            message = "HTTP $httpCode",
            httpCode = httpCode,
        )
    }

    /**
     * Parse a Response (non-exception) into VpnError.
     */
    fun <T> parse(response: Response<T>): VpnError? {
        // A successful response returns null, so callers read null as "no error" and not as a
        // parse failure.
        if (response.isSuccessful) return null

        val httpCode = response.code()
        val errorBody = try {
            response.errorBody()?.string()
        } catch (e: Exception) {
            SentryLogcatAdapter.w(TAG, "Failed to read error body", e)
            null
        }

        Log.d(TAG, "Parsing HTTP $httpCode error: $errorBody")

        if (!errorBody.isNullOrBlank()) {
            return parseErrorBody(errorBody, httpCode)
        }

        return VpnError.fromApiError(
            code = "http_$httpCode",
            message = "HTTP $httpCode",
            httpCode = httpCode,
        )
    }

    /**
     * Parse error response JSON body into VpnError.
     *
     * Handles backend formats:
     *   Format 1: {"code": "quota_exceeded", "error": "Quota exceeded", "used_gb": 5.2}
     *   Format 2: {"error": {"code": "device_active", "message": "..."}}
     *   Format 3: {"error": "generic message"}
     */
    fun parseErrorBody(errorBody: String, httpCode: Int = 0): VpnError {
        try {
            // If the top level is not an object, for example an array or plain text, jsonObject
            // throws. The outer catch then returns Unknown("parse_error") holding the first 200
            // characters of the body.
            val errorJson = json.parseToJsonElement(errorBody).jsonObject

            // Format 1/3: Top-level structure
            val errorElement = errorJson["error"]
            if (errorElement != null) {
                // Try as string first (Format 1: flat structure)
                try {
                    // For an object value, jsonPrimitive throws and the nested attempt runs next.
                    // A JSON null gives a null content, and the nested attempt then fails too.
                    val errorMessage = errorElement.jsonPrimitive.contentOrNull
                    if (errorMessage != null) {
                        // For {"code":"quota_exceeded","error":"Quota exceeded","used_gb":5.2},
                        // the code is "quota_exceeded" and the whole top-level object is passed
                        // on, so used_gb is read beside "code".
                        val errorCode = errorJson["code"]?.jsonPrimitive?.contentOrNull ?: ""
                        Log.d(TAG, "Flat error format -- code: '$errorCode', error: '$errorMessage'")
                        return parseErrorByCode(errorCode, errorMessage, errorJson, httpCode)
                    }
                } catch (e: Exception) { /* not a string, try as object */ }

                // Try as nested object (Format 2)
                try {
                    val errorObject = errorElement.jsonObject
                    Log.d(TAG, "Nested error format")
                    // In the nested format, fields such as current_device_id are read from inside
                    // the "error" object, not from the top level.
                    return parseErrorObject(errorObject, httpCode)
                } catch (e: Exception) { /* neither format matched */ }
            }

            // Direct object fallback
            return parseErrorObject(errorJson, httpCode)
        } catch (e: Exception) {
            val msg = "Failed to parse error JSON: $errorBody"
            SentryLogcatAdapter.e(TAG, msg, e)
            SentryReporter.captureException(e, "ApiErrorParser")
            return VpnError.Unknown("parse_error", errorBody.take(200))
        }
    }

    private fun parseErrorObject(errorObject: JsonObject, httpCode: Int): VpnError {
        val errorCode = errorObject["code"]?.jsonPrimitive?.contentOrNull ?: ""
        // "message" is preferred over "error". If either field holds an object or array,
        // jsonPrimitive throws, and parseErrorBody's outer catch returns parse_error.
        val message = errorObject["message"]?.jsonPrimitive?.contentOrNull
            ?: errorObject["error"]?.jsonPrimitive?.contentOrNull ?: ""
        Log.d(TAG, "Error code: '$errorCode', message: '$message'")
        return parseErrorByCode(errorCode, message, errorObject, httpCode)
    }

    private fun parseErrorByCode(
        code: String,
        message: String,
        jsonObject: JsonObject,
        httpCode: Int,
    ): VpnError {
        // A missing code becomes "" and lands in the else branch as VpnError.fromApiError("",
        // message, httpCode).
        return when (code) {
            "quota_exceeded" -> {
                // The value is read as string content and then converted, so both 5.2 and "5.2"
                // parse. A missing or non-numeric value becomes 0f.
                val usedGb = jsonObject["used_gb"]?.jsonPrimitive?.contentOrNull?.toFloatOrNull() ?: 0f
                val limitGb = jsonObject["limit_gb"]?.jsonPrimitive?.contentOrNull?.toFloatOrNull() ?: 0f
                VpnError.QuotaExceeded(usedGb, limitGb)
            }

            "device_active" -> {
                val currentDeviceId = jsonObject["current_device_id"]?.jsonPrimitive?.contentOrNull ?: ""
                val deviceName = jsonObject["device_name"]?.jsonPrimitive?.contentOrNull ?: ""
                val plan = jsonObject["plan"]?.jsonPrimitive?.contentOrNull ?: "free"
                VpnError.DeviceActive(currentDeviceId, deviceName, plan)
            }

            "device_limit_exceeded" -> {
                // When fields are missing, limit defaults to 1 and current to 0. Note that the
                // constructor takes current first.
                val limit = jsonObject["limit"]?.jsonPrimitive?.intOrNull ?: 1
                val current = jsonObject["current"]?.jsonPrimitive?.intOrNull ?: 0
                VpnError.DeviceLimitExceeded(current, limit)
            }

            "user_banned" -> {
                // With no "reason" field, the general message becomes the reason.
                val reason = jsonObject["reason"]?.jsonPrimitive?.contentOrNull ?: message
                VpnError.AccountBanned(reason)
            }

            "user_suspended" -> {
                val reason = jsonObject["reason"]?.jsonPrimitive?.contentOrNull ?: message
                VpnError.AccountSuspended(reason)
            }

            // Both codes denote an expired subscription.
            "subscription_expired", "premium_expired" -> {
                val expiredAt = jsonObject["expired_at"]?.jsonPrimitive?.contentOrNull ?: ""
                // The breadcrumb records which of the two codes arrived, the HTTP status and the
                // expiry string, which is empty when absent.
                SentryReporter.addBreadcrumb(
                    category = "subscription_lifecycle",
                    message = "premium_expired_detected",
                    data = mapOf(
                        "code" to code,
                        "http" to httpCode.toString(),
                        "expired_at" to expiredAt,
                    ),
                )
                VpnError.SubscriptionExpired(expiredAt = expiredAt)
            }
            else -> VpnError.fromApiError(code, message, httpCode)
        }
    }

    /**
     * Parse any Exception (not just HttpException) into VpnError.
     * Handles both HTTP errors and network errors.
     */
    fun parseException(e: Throwable): VpnError {
        // Non-HTTP failures, such as network I/O errors, never reach the body parser.
        return when (e) {
            is HttpException -> parse(e)
            else -> VpnError.fromException(e)
        }
    }

    /**
     * Extract user-facing message from any API exception.
     *
     * Human-friendly format with RetryAfterParser integration.
     */
    fun extractMessage(e: Throwable): String {
        // For non-HTTP throwables, the result is the throwable's message, or "Unknown error" when
        // it has none.
        if (e is HttpException) {
            val httpCode = e.code()
            val errorBody = try {
                e.response()?.errorBody()?.string()
            } catch (_: Exception) { null }

            Log.d(TAG, "extractMessage: HTTP $httpCode, body=$errorBody")

            if (!errorBody.isNullOrBlank()) {
                // Try to parse JSON and extract human-readable field
                try {
                    val obj = json.parseToJsonElement(errorBody).jsonObject

                    // Try each field: error (flat string), error.message (nested), message
                    val error = obj["error"]
                    // Fields are checked in order: "error" as a string, then error.message, then
                    // top-level "message". {"error":{"message":"Device busy"}} fails the string
                    // check quietly and returns "Device busy".
                    val errorStr = error?.let {
                        try { it.jsonPrimitive.contentOrNull } catch (_: Exception) { null }
                    }
                    if (!errorStr.isNullOrBlank()) return errorStr

                    val errorObj = error?.let {
                        try { it.jsonObject } catch (_: Exception) { null }
                    }
                    val nestedMsg = errorObj?.get("message")?.jsonPrimitive?.contentOrNull
                    if (!nestedMsg.isNullOrBlank()) return nestedMsg

                    val msg = obj["message"]?.jsonPrimitive?.contentOrNull
                    // If the JSON parses but no field is non-blank, the raw body is not shown and
                    // the status-code text below is used.
                    if (!msg.isNullOrBlank()) return msg
                } catch (_: Exception) {
                    // Not usable JSON: show the raw body only if it's short text
                    // that doesn't look like an HTML page.
                    if (errorBody.length < 300 && !errorBody.startsWith("<")) {
                        // The length check applies to the untrimmed body, so a short plain-text
                        // reply such as "Rate limited" is returned as it is, minus surrounding
                        // whitespace.
                        return errorBody.trim()
                    }
                }
            }

            // Human-friendly HTTP error messages
            return when (httpCode) {
                // Statuses not listed fall to the generic text: 418 gives "Error (HTTP 418)",
                // while 503 matches the 500..599 range.
                400 -> "Invalid request"
                401 -> "Authentication failed"
                403 -> "Access denied"
                404 -> "Service not available"
                409 -> "Conflict -- please try again"
                // The delay suffix comes from RetryAfterParser, applied to the same exception and
                // formatted for people.
                429 -> "Too many attempts -- please wait ${
                    RetryAfterParser.formatHumanDelay(
                        RetryAfterParser.parse(e)
                    )
                }"
                in 500..599 -> "Server error -- please try later"
                else -> "Error (HTTP $httpCode)"
            }
        }
        return e.message ?: "Unknown error"
    }

}
