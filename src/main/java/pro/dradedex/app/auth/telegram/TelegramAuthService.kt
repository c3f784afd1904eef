/*
 * Drives Telegram sign-in and account linking through a browser login page that redirects back
 * into the app by deep link, then exchanges the returned query parameters for tokens. startAuth
 * and startLinkAuth build the same login URL and differ only in the callback path they pass.
 * handleCallback is meant to run afterwards with the URI the page redirected to. It checks the
 * required fields, flattens a TelegramAuthRequest into a string map, calls api.loginWithTelegram,
 * and stores token expiry, discovery credentials and client config in SecureStorage. Every error
 * comes back as a failed Result and is reported, except cancellation, which is rethrown.
 */
package pro.dradedex.app.auth.telegram

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import io.nekohasekai.sfa.BuildConfig
import pro.dradedex.app.data.api.DradeDexApi
import pro.dradedex.app.data.api.models.AuthResponse
import pro.dradedex.app.data.api.models.TelegramAuthRequest
import pro.dradedex.app.data.api.queryMapJson
import pro.dradedex.app.data.local.SecureStorage
import pro.dradedex.app.util.BrowserHelper
import pro.dradedex.app.util.DeviceUtils
import pro.dradedex.app.util.SentryReporter
import java.util.concurrent.CancellationException
import javax.inject.Inject

/**
 * Telegram Auth Service
 *
 * Handles the Telegram login flow:
 * 1. Opens the login page with an app_callback deep link
 * 2. The login page redirects back to the deep link with the Telegram params
 * 3. App receives the deep link and exchanges the params for tokens
 */
class TelegramAuthService @Inject constructor(
    private val api: DradeDexApi,
    private val secureStorage: SecureStorage,
    private val deviceUtils: DeviceUtils
) {
    companion object {
        private const val TAG = "TelegramAuthService"
        /**
         * These are getters, not stored constants, so BuildConfig is read on every access and
         * LOGIN_PAGE_URL is rebuilt from AUTH_DOMAIN each time.
         */
        private val AUTH_DOMAIN get() = BuildConfig.AUTH_DOMAIN
        private val DEEP_LINK_SCHEME get() = BuildConfig.DEEP_LINK_SCHEME
        private val LOGIN_PAGE_URL get() = "$AUTH_DOMAIN/auth/telegram"
    }

    /**
     * Start Telegram authentication flow
     *
     * Opens the login page with app_callback=<scheme>://auth/telegram in a Custom Tab,
     * falling back to ACTION_VIEW if the Custom Tab cannot be launched.
     */
    fun startAuth(activity: Activity) {
        Log.d(TAG, "=== startAuth() BEGIN ===")

        // Uri.encode escapes the colon and slashes, so with a scheme such as x the parameter
        // becomes x%3A%2F%2Fauth%2Ftelegram and cannot break the outer query string.
        val callbackUrl = "${DEEP_LINK_SCHEME}://auth/telegram"
        val authUrl = "$LOGIN_PAGE_URL?app_callback=${Uri.encode(callbackUrl)}"
        Log.d(TAG, "Auth URL: $authUrl")

        // Launch in Custom Tab (fresh)
        val launched = BrowserHelper.launchForOAuth(activity, authUrl, freshTab = true)

        // A false return from launchForOAuth leads to a plain ACTION_VIEW intent. If that also
        // throws, the error is only logged and reported, and the method still returns normally
        // with no result for the caller.
        if (!launched) {
            SentryLogcatAdapter.w(TAG, "Custom Tab failed, trying ACTION_VIEW fallback")
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(authUrl))
                activity.startActivity(intent)
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "All browser launch methods failed!", e)
                SentryReporter.captureException(e, TAG)
            }
        }

        Log.d(TAG, "=== startAuth() END ===")
    }

    /**
     * Start Telegram link flow (attach Telegram to existing account)
     *
     * Opens the login page with app_callback=<scheme>://link/telegram
     */
    fun startLinkAuth(activity: Activity) {
        Log.d(TAG, "=== startLinkAuth() BEGIN ===")

        val callbackUrl = "${DEEP_LINK_SCHEME}://link/telegram"
        val authUrl = "$LOGIN_PAGE_URL?app_callback=${Uri.encode(callbackUrl)}"
        Log.d(TAG, "Link auth URL: $authUrl")

        val launched = BrowserHelper.launchForOAuth(activity, authUrl, freshTab = true)

        // Same fallback as startAuth, but without the warning logged before the retry.
        if (!launched) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(authUrl))
                activity.startActivity(intent)
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "Failed to launch browser for Telegram link", e)
                SentryReporter.captureException(e, TAG)
            }
        }

        Log.d(TAG, "=== startLinkAuth() END ===")
    }

    /**
     * Handle Telegram callback
     *
     * Deep link contains the Telegram params (id, hash, etc.) —
     * they are sent to the API for token exchange.
     */
    suspend fun handleCallback(uri: Uri, force: Boolean = false): Result<AuthResponse> {
        // force is passed through unchanged as forceLogin in the request.
        Log.d(TAG, "=== handleCallback() BEGIN ===")
        Log.d(TAG, "URI: ${uri.scheme}://${uri.host}${uri.path}")
        Log.d(TAG, "Scheme: ${uri.scheme}")
        Log.d(TAG, "Host: ${uri.host}")
        Log.d(TAG, "Path: ${uri.path}")
        Log.d(TAG, "Query params: ${uri.queryParameterNames}")

        // Log all query parameters
        val queryParams = uri.queryParameterNames
        // Values are read one by one because Uri exposes the names as a set. A repeated parameter
        // is checked only by its first value.
        queryParams.forEach { param ->
            val value = uri.getQueryParameter(param)
            // Only whether each parameter has a value is logged, never the value itself.
            Log.d(TAG, "  Param '$param' present=${value != null}")
        }

        // runCatching turns validation errors and API exceptions alike into Result.failure.
        return runCatching {
            // Extract Telegram params from deep link
            val id = uri.getQueryParameter("id")?.toLongOrNull()
            Log.d(TAG, "Parsed id=$id")
            if (id == null) {
                val rawId = uri.getQueryParameter("id")
                throw IllegalArgumentException("Missing or invalid 'id' parameter. Raw value: '$rawId'")
            }

            val firstName = uri.getQueryParameter("first_name")
            Log.d(TAG, "Parsed firstName=$firstName")
            // Only absence is rejected, so an empty first_name passes this check.
            if (firstName == null) {
                throw IllegalArgumentException("Missing 'first_name' parameter")
            }

            // auth_date follows the same rules as id: it must parse as a Long, or the raw text
            // goes into the exception.
            val authDate = uri.getQueryParameter("auth_date")?.toLongOrNull()
            Log.d(TAG, "Parsed authDate=$authDate")
            if (authDate == null) {
                val rawAuthDate = uri.getQueryParameter("auth_date")
                throw IllegalArgumentException("Missing or invalid 'auth_date' parameter. Raw value: '$rawAuthDate'")
            }

            val hash = uri.getQueryParameter("hash")
            Log.d(TAG, "Parsed hash present=${hash != null}")
            // The hash is not verified here; it is only required to be present and is forwarded
            // as-is.
            if (hash == null) {
                throw IllegalArgumentException("Missing 'hash' parameter")
            }
            Log.d(TAG, "All required params parsed successfully")

            // toBooleanStrictOrNull maps only exactly true or false. A value such as 1 or TRUE
            // becomes null and is later dropped from the field map.
            val allowsWriteToPmStr = uri.getQueryParameter("allows_write_to_pm")
            Log.d(TAG, "Parsed allows_write_to_pm=$allowsWriteToPmStr")

            // Optional fields that are absent from the URI stay null and are omitted from the map
            // sent to the API.
            val telegramRequest = TelegramAuthRequest(
                id = id,
                firstName = firstName,
                lastName = uri.getQueryParameter("last_name"),
                username = uri.getQueryParameter("username"),
                photoUrl = uri.getQueryParameter("photo_url"),
                authDate = authDate,
                hash = hash,
                allowsWriteToPm = allowsWriteToPmStr?.toBooleanStrictOrNull(),
                deviceId = deviceUtils.getDeviceId(),
                deviceName = deviceUtils.getDeviceName(),
                forceLogin = force
            )

            Log.d(TAG, "Calling API: loginWithTelegram()")
            // Flatten the request into a field map, omitting null values
            val fieldsJson = queryMapJson.encodeToJsonElement(TelegramAuthRequest.serializer(), telegramRequest)
            // Nulls are skipped, primitives are written without JSON quotes (an id of 42 becomes
            // "42"), and any nested value is written as its JSON text. Key names come from the
            // queryMapJson configuration.
            val fieldsMap = buildMap<String, String> {
                fieldsJson.jsonObject.forEach { (key, value) ->
                    when (value) {
                        is JsonNull -> { /* omit null fields */ }
                        is JsonPrimitive -> put(key, value.content)
                        else -> put(key, value.toString())
                    }
                }
            }
            // This suspends on the network call. Any exception it throws ends the block and is
            // routed to onFailure.
            val response = api.loginWithTelegram(data = fieldsMap)
            Log.d(TAG, "API response: user=${response.user.username}")

            // === AUTH API PARSING AUDIT ===
            Log.d(TAG, "+--------------------------------------------------------------------+")
            Log.d(TAG, "|             AUTH API RESPONSE - DISCOVERY CREDENTIALS             |")
            Log.d(TAG, "+--------------------------------------------------------------------+")
            // The discovery key is logged only as [SET], never as its value.
            Log.d(TAG, "| discovery_key: ${response.discoveryKey?.let { "[SET]" } ?: "[WARN] NULL"}")
            Log.d(TAG, "| discovery_key_id: ${response.discoveryKeyId ?: "[WARN] NULL"}")
            Log.d(TAG, "+--------------------------------------------------------------------+")

            // Verify discovery_key fields are in sync
            if (response.discoveryKeyId != null && response.discoveryKeyId.isNotBlank()) {
                if (response.discoveryKey.isNullOrBlank()) {
                    SentryLogcatAdapter.e(TAG, "[CRITICAL] CRITICAL BUG: Auth API returned discovery_key_id WITHOUT discovery_key!")
                    SentryLogcatAdapter.e(TAG, "   -> key_id: ${response.discoveryKeyId}")
                    SentryLogcatAdapter.e(TAG, "   -> key: ${response.discoveryKey}")
                    SentryLogcatAdapter.e(TAG, "   -> This will cause HMAC mismatch on discovery!")
                    SentryLogcatAdapter.e(TAG, "   -> Mobile will use OLD key with NEW key_id = GUARANTEED FAILURE")
                    // These checks only log and report. They never fail the login or stop the
                    // values below from being saved.
                    SentryReporter.captureMessage(
                        "Auth API returned discovery_key_id WITHOUT discovery_key",
                        TAG
                    )
                }
            }

            // Auth API did not return discovery_key_id
            if (response.discoveryKeyId.isNullOrBlank()) {
                SentryLogcatAdapter.e(TAG, "[WARN] CRITICAL: Auth API did NOT return discovery_key_id!")
                SentryLogcatAdapter.e(TAG, "   -> V2 Discovery will FAIL (no key_id for Redis lookup)")
                SentryLogcatAdapter.e(TAG, "   -> Check server-side: does /v1/auth/telegram return discovery_key_id?")
                SentryReporter.captureMessage(
                    "Auth API did NOT return discovery_key_id",
                    TAG
                )
            }

            // Save token expiry time
            val expiresAt = System.currentTimeMillis() + (response.expiresIn * 1000)
            // expiresIn is in seconds. For example, 3600 gives an expiry 3,600,000 ms after the
            // current time.
            secureStorage.saveTokenExpiresAt(expiresAt)
            Log.d(TAG, "Token expires at: $expiresAt (in ${response.expiresIn}s)")

            // Save discovery credentials
            response.discoveryKey?.takeIf { it.isNotBlank() }?.let {
                // Only the first 10 characters of the key reach the log.
                Log.d(TAG, "Saving discovery_key: ${it.take(10)}...")
                secureStorage.saveDiscoveryKey(it)
            }
            // The elvis branch logs the warning when takeIf drops a null or blank id, and in that
            // case any stored id is left unchanged.
            response.discoveryKeyId?.takeIf { it.isNotBlank() }?.let {
                Log.d(TAG, "Saving discovery_key_id: $it")
                secureStorage.saveDiscoveryKeyId(it)
            } ?: SentryLogcatAdapter.w(TAG, "[WARN] discovery_key_id not saved (null/blank from API)")

            // Save client config if returned
            response.clientConfig?.let {
                // A missing clientConfig leaves whatever SecureStorage already held.
                Log.d(TAG, "Saving client_config: lb_domains=${it.lbDomains}, geos=${it.availableGeos.size}")
                secureStorage.saveClientConfig(it)
            }

            Log.d(TAG, "=== handleCallback() SUCCESS ===")
            // As the last expression of the block, response becomes the Result.success value.
            response
        }.onFailure { error ->
            error.let { err ->
                // CancellationException must be rethrown to preserve structured concurrency
                if (err is CancellationException) throw err
                // The failed Result is still returned to the caller after logging. Cancellation is
                // rethrown first, so the coroutine is cancelled instead of reporting an auth
                // failure.
                SentryLogcatAdapter.e(TAG, "=== handleCallback() FAILED ===")
                SentryLogcatAdapter.e(TAG, "Error: ${err.message}", err)
                SentryReporter.captureException(err, TAG)
            }
        }
    }
}
