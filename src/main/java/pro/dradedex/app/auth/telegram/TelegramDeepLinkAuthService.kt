package pro.dradedex.app.auth.telegram

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import java.util.LinkedHashMap
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import io.nekohasekai.sfa.BuildConfig
import pro.dradedex.app.data.api.RetryAfterParser
import pro.dradedex.app.data.api.DradeDexApi
import pro.dradedex.app.data.api.models.AuthResponse
import pro.dradedex.app.data.api.models.NonceExchangeRequest
import pro.dradedex.app.data.api.models.NonceRequest
import pro.dradedex.app.data.api.models.NonceResponse
import pro.dradedex.app.data.api.models.NonceStatusResponse
import pro.dradedex.app.data.api.queryMapJson
import pro.dradedex.app.util.DeviceUtils
import pro.dradedex.app.util.SentryReporter
import retrofit2.HttpException

/**
 * High-level auth service that handles the full deep-link flow:
 * 1. Create a login nonce on the backend
 * 2. Open the Telegram bot
 * 3. Poll for user confirmation
 * 4. Exchange the confirmed nonce for an auth token
 *
 * This class manages the network/coroutine side of the flow.
 */
class TelegramDeepLinkAuthService @Inject constructor(
    private val api: DradeDexApi,
    private val deviceUtils: DeviceUtils
) {
    companion object {
        private const val TAG = "DradeDex.TgDeepLinkAuth"

        /** Poll interval when waiting for user to confirm in Telegram */
        private const val POLL_INTERVAL_MS = 2000L

        /** Faster poll interval for the first few checks */
        private const val FAST_POLL_INTERVAL_MS = 500L
        private const val FAST_POLL_COUNT = 6

        /** Deep link callback URL sent to the backend when creating a nonce */
        private val CALLBACK_URL get() = "${BuildConfig.DEEP_LINK_SCHEME}://auth/callback"
    }

    /**
     * Create a login nonce on the backend.
     * Returns the nonce response.
     */
    suspend fun createNonce(): NonceResponse {
        val locale = Locale.getDefault().language // "ru", "en", etc.
        val supportedLangs = listOf("ru", "en")
        // The backend is only sent "ru" or "en". Any other device language, for example "de",
        // falls back to "en".
        val lang = if (locale in supportedLangs) locale else "en"

        Log.d(TAG, "createNonce() callback_url=$CALLBACK_URL, lang=$lang")
        // Flatten the request into query parameters, skipping nulls
        val element = queryMapJson.encodeToJsonElement(
            NonceRequest.serializer(),
            NonceRequest(callbackUrl = CALLBACK_URL, lang = lang)
        )
        // LinkedHashMap keeps the serializer's field order in the query string. Nested values are
        // sent as JSON text, and primitives are sent unquoted.
        val params = LinkedHashMap<String, String>()
        for ((key, value) in element.jsonObject) {
            // Null fields are dropped entirely rather than sent as the literal "null".
            if (value is JsonNull) continue
            params[key] = if (value is JsonPrimitive) value.content else value.toString()
        }
        val response = api.createLoginNonce(params)
        Log.d(TAG, "createNonce() nonce=${response.nonce}, expires_in=${response.expiresIn}s")
        return response
    }

    /**
     * Open the Telegram bot using the nonce deep link.
     * Tries tg:// protocol first (Telegram app), falls back to https:// (browser/web).
     */
    fun openTelegram(activity: Activity, deeplink: String) {
        Log.d(TAG, "openTelegram() deeplink=$deeplink")
        // Prefer the tg:// protocol — goes directly to the Telegram app even when many apps
        // (or the browser) can handle https://t.me/. If tg:// is not resolved (Telegram
        // not installed), fall back to the original https:// deep link.
        val uri = Uri.parse(deeplink)
        val botName = uri.pathSegments?.firstOrNull() ?: "dradedex_bot"
        val startParam = uri.getQueryParameter("start")
        val tgDeeplink = buildString {
            append("tg://resolve?domain=").append(botName)
            if (startParam != null) append("&start=").append(startParam)
        }
        try {
            Log.d(TAG, "openTelegram() trying tg://resolve: $tgDeeplink")
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(tgDeeplink)))
        } catch (e: ActivityNotFoundException) {
            // Telegram is not installed or does not register tg://resolve — fall back.
            SentryLogcatAdapter.w(TAG, "openTelegram() tg:// not resolved, falling back to HTTPS", e)
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(deeplink)))
            } catch (e2: Exception) {
                SentryLogcatAdapter.e(TAG, "openTelegram() cannot open Telegram at all", e2)
                SentryReporter.captureException(e2, "TelegramDeepLinkAuthService")
            }
        }
    }

    /**
     * Poll the nonce status until it's confirmed or expired.
     * Returns true if confirmed, false if expired, gone or the deadline passes.
     *
     * Uses a fast polling strategy: first few checks at 500ms,
     * then 2s intervals until timeout.
     */
    suspend fun pollForConfirmation(nonce: String, expiresIn: Int): Boolean {
        Log.d(TAG, "pollForConfirmation() nonce=$nonce, expiresIn=${expiresIn}s")
        // The deadline is wall-clock based, so a nonce that is already expired (expiresIn <= 0)
        // never enters the loop and returns false without a single request. With expiresIn = 300
        // the loop stops after about five minutes, even if the last sleep or request finishes past
        // it.
        val deadline = System.currentTimeMillis() + (expiresIn * 1000L)
        var attemptCount = 0

        while (System.currentTimeMillis() < deadline) {
            if (attemptCount > 0) {
                // The first request goes out with no delay. Requests 2 to 7 wait 500 ms each,
                // covering about 3 s, and every later request waits 2 s.
                val interval = if (attemptCount <= FAST_POLL_COUNT) {
                    FAST_POLL_INTERVAL_MS
                } else {
                    POLL_INTERVAL_MS
                }
                delay(interval)
            }

            attemptCount++
            try {
                val status = api.getLoginNonceStatus(nonce)

                Log.d(TAG, "pollForConfirmation() status=${status.status}")

                when (status.status) {
                    "confirmed" -> {
                        Log.d(TAG, "pollForConfirmation() CONFIRMED!")
                        return true
                    }
                    "expired" -> {
                        Log.d(TAG, "pollForConfirmation() EXPIRED")
                        return false
                    }
                    // Any other status — keep polling
                }
            } catch (e: HttpException) {
                val code = e.code()
                // A 404 means the backend no longer knows the nonce, so it is treated the same as
                // "expired" and polling stops at once.
                if (code == 404) {
                    Log.d(TAG, "pollForConfirmation() 404 \u2014 nonce gone")
                    return false
                }
                if (code == 429) {
                    val delayMs = RetryAfterParser.parse(e)
                    SentryLogcatAdapter.w(TAG, "pollForConfirmation() 429 rate limited, backing off ${delayMs}ms")
                    // This back-off is added to the normal interval before the next request, so a
                    // 429 stretches the gap to the Retry-After value plus 500 ms or 2 s.
                    delay(delayMs)
                } else {
                    // Other HTTP errors — log but continue polling
                    SentryLogcatAdapter.w(TAG, "pollForConfirmation() HTTP ${e.code()}, continuing", e)
                }
            } catch (e: Exception) {
                SentryLogcatAdapter.w(TAG, "pollForConfirmation() error, continuing: ${e.message}")
            }
        }

        // Deadline reached
        Log.d(TAG, "pollForConfirmation() DEADLINE reached")
        return false
    }

    /**
     * Check the current status of a nonce without polling.
     */
    suspend fun checkNonceStatus(nonce: String): String? {
        return try {
            val status = api.getLoginNonceStatus(nonce)
            Log.d(TAG, "checkNonceStatus() nonce=$nonce status=${status.status}")
            status.status
        } catch (e: HttpException) {
            // A 404 maps to "expired" to match pollForConfirmation. null means the status is
            // unknown and the caller may retry.
            if (e.code() == 404) "expired" else null
        } catch (e: Exception) {
            SentryLogcatAdapter.w(TAG, "checkNonceStatus() error: ${e.message}")
            null
        }
    }

    /**
     * Exchange a confirmed nonce for a full auth response.
     * Returns the auth response with user info.
     */
    suspend fun exchange(nonce: String): AuthResponse {
        Log.d(TAG, "exchange() nonce=$nonce")
        val request = NonceExchangeRequest(
            deviceId = deviceUtils.getDeviceId(),
            deviceName = deviceUtils.getDeviceName(),
            platform = "android",
            appVersion = BuildConfig.VERSION_NAME
        )
        // Flatten the request into query parameters, skipping nulls
        val element = queryMapJson.encodeToJsonElement(NonceExchangeRequest.serializer(), request)
        val params = LinkedHashMap<String, String>()
        for ((key, value) in element.jsonObject) {
            if (value is JsonNull) continue
            params[key] = if (value is JsonPrimitive) value.content else value.toString()
        }
        val response = api.exchangeLoginNonce(nonce, params)
        Log.d(TAG, "exchange() SUCCESS user=${response.user.username}")

        // Critical auth fields — if missing, HMAC signing will fail.
        // Report to Sentry so the problem is visible.
        if (response.discoveryKeyId.isNullOrBlank()) {
            SentryLogcatAdapter.e(TAG, "[CRITICAL] exchange() response missing discovery_key_id!")
            SentryReporter.captureMessage("exchange() response missing discovery_key_id", "TelegramDeepLinkAuthService")
        }
        // This check only runs when a key id is present, so a response missing both values is
        // reported just once, by the check above.
        if (!response.discoveryKeyId.isNullOrBlank() && response.discoveryKey.isNullOrBlank()) {
            SentryLogcatAdapter.e(TAG, "[CRITICAL] exchange() has key_id but NO key \u2014 HMAC will fail!")
            SentryReporter.captureMessage("exchange() has key_id but NO key \u2014 HMAC will fail", "TelegramDeepLinkAuthService")
        }

        return response
    }
}
