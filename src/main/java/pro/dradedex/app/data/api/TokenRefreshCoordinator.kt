package pro.dradedex.app.data.api

import android.os.SystemClock
import android.util.Log

import io.sentry.SentryLevel

import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import pro.dradedex.app.auth.SessionManager
import pro.dradedex.app.data.auth.TokenPersistence
import pro.dradedex.app.data.local.DeviceIdentity
import pro.dradedex.app.data.local.SecureStorage
import pro.dradedex.app.service.LibboxAuthServiceProvider
import pro.dradedex.app.util.SentryReporter

import retrofit2.HttpException

/**
 * Coordinates JWT token refresh across the app.
 *
 * Uses a dedicated [TokenRefreshApi], obtained through a [Provider].
 *
 * Concurrency: A single [Mutex] ensures only ONE refresh is in-flight at a time.
 * If another coroutine triggers a refresh while one is running, it waits for the
 * lock, then sees the updated access_token — no redundant network call.
 *
 * Lifecycle:
 * - On success: stores the new tokens via [TokenPersistence]
 * - On permanent failure: triggers [SessionManager.onSessionExpired]
 * - On transient failure: returns failure, caller can retry later
 */
@Singleton
class TokenRefreshCoordinator @Inject constructor(
    private val secureStorage: SecureStorage,
    private val deviceIdentity: DeviceIdentity,
    private val refreshApiProvider: Provider<TokenRefreshApi>,
    private val authServiceProvider: LibboxAuthServiceProvider,
    private val sessionManager: SessionManager
) {
    private val refreshMutex = Mutex()

    /**
     * 429 throttle window — armed when the server answers a refresh with HTTP 429.
     * Consulted before starting any network work and cleared on the next
     * successful refresh.
     *
     * Held as an [SystemClock.elapsedRealtime] deadline (monotonic); 0 when not throttled.
     */
    @Volatile private var refreshRateLimitedUntilMs: Long = 0L

    /** Returned as failure instead of doing HTTP work when we're inside a 429 window. */
    class RateLimitedException(val retryAfterMs: Long) : Exception(
        "Token refresh rate-limited; retry after ${RetryAfterParser.formatHumanDelay(retryAfterMs)}"
    )

    /**
     * Refresh tokens if needed. Thread-safe — only one refresh at a time.
     * @return success if the tokens are fresh (refreshed here or by another caller), failure otherwise.
     */
    suspend fun refreshIfNeeded(): Result<Unit> {
        // Entry guards — bail before grabbing the mutex when refresh
        // is guaranteed (or known) to fail.
        //
        // 1. Session already expired by an earlier refresh.
        // 2. Server is throttling us (HTTP 429) — hammering only extends
        //    the throttle window.
        if (sessionManager.isSessionExpired()) {
            Log.d(TAG, "Skipped — session already expired, no point refreshing")
            return Result.failure(Exception("Session expired"))
        }
        val rateLimited = currentRateLimitFailure()
        if (rateLimited != null) {
            Log.w(TAG, "Skipped — token refresh is rate-limited for ${rateLimited.retryAfterMs}ms")
            return Result.failure(rateLimited)
        }

        /**
         * The token is read before taking the lock so that refreshLocked can tell whether another
         * caller replaced it while this one waited. Reading it after the lock would always match
         * and defeat that check.
         */
        val tokenBeforeLock = secureStorage.accessToken.value

        refreshMutex.withLock {
            // Re-check after acquiring the lock: a queued call might have
            // waited on a mutex held by another refresh that just expired
            // the session or rate-limited us.
            if (sessionManager.isSessionExpired()) {
                Log.d(TAG, "Skipped (after lock) — session expired while waiting")
                // A caller that waited behind a refresh which expired the session fails here
                // without making its own request.
                return Result.failure(Exception("Session expired"))
            }
            val pending = currentRateLimitFailure()
            if (pending != null) {
                Log.w(TAG, "Skipped (after lock) — token refresh is rate-limited for ${pending.retryAfterMs}ms")
                return Result.failure(pending)
            }
            // tokenBeforeLock is passed through so refreshLocked can compare it with the value
            // stored after the lock was acquired.
            return refreshLocked(tokenBeforeLock)
        }
    }

    private suspend fun refreshLocked(accessTokenBeforeLock: String?): Result<Unit> {
        val refreshToken = secureStorage.getRefreshToken()
        val currentToken = secureStorage.accessToken.value

        // If another coroutine already refreshed while we waited for the lock,
        // the access_token is different — skip the redundant network call.
        if (currentToken != null && currentToken != accessTokenBeforeLock) {
            Log.d(TAG, "Skipped — access_token already refreshed by another caller")
            return Result.success(Unit)
        }

        if (refreshToken.isNullOrBlank()) {
            // Only trigger re-login if we're not already in an expired state.
            if (!sessionManager.isSessionExpired()) {
                Log.e(TAG, "[FAIL] No refresh_token — triggering re-login")
                SentryReporter.captureMessage("No refresh_token — triggering re-login", "TokenRefreshCoordinator")
                sessionManager.onSessionExpired("Missing refresh token — please log in again")
            } else {
                Log.d(TAG, "No refresh_token and session already expired — skipping")
            }
            return Result.failure(Exception("No refresh token — login required"))
        }

        return try {
            val deviceId = secureStorage.getDeviceId()
                ?: throw Exception("No device ID")

            Log.d(TAG, "Sending refresh request (device=$deviceId)")
            val response = refreshApiProvider.get().refreshToken(
                refreshToken = refreshToken,
                deviceId = deviceId
            )
            // Tokens are saved before the 429 deadline is cleared, so the window is lifted only
            // once the new tokens are stored. If saving throws, the exception goes through
            // handleRefreshError like a failed request.
            TokenPersistence.save(response, secureStorage, authServiceProvider)
            // Successful refresh clears any stale 429 deadline.
            clearRefreshRateLimit()
            Log.d(TAG, "Token refresh successful, tokens saved")
            Result.success(Unit)
        } catch (e: Exception) {
            handleRefreshError(e)
        }
    }

    /**
     * Handles a failed refresh.
     *
     * - HTTP 429: arms the cooldown window and returns a [RateLimitedException].
     * - HTTP 400/401 on the first attempt: wait 2s and retry once (also when the
     *   body looks like an HTML CDN/WAF page). If the retry also fails with
     *   400/401, declare the session dead.
     * - Anything else: returns the failure without touching the session.
     *
     * Returns a success [Result] if the retry recovers the session — the outer
     * `refreshIfNeeded()` callers see `Result.success(Unit)` as if the first
     * attempt worked.
     */
    private suspend fun handleRefreshError(e: Exception, isRetry: Boolean = false): Result<Unit> {
        Log.e(TAG, "Refresh failed${if (isRetry) " (retry)" else ""}: ${e::class.java.simpleName}: ${e.message}")

        if (e is HttpException) {
            val code = e.code()
            Log.e(TAG, "  HTTP $code")

            // 429 throttle path — short-circuit BEFORE any session-state
            // mutation. Arm the cooldown window and surface it as a
            // recoverable failure.
            if (code == 429) {
                // The parsed hint is not trusted directly. setRefreshRateLimit bounds it before
                // arming the window.
                val retryAfterMs = RetryAfterParser.parse(e)
                setRefreshRateLimit(retryAfterMs, "http_429")
                return Result.failure(RateLimitedException(retryAfterMs))
            }

            // Report all other HTTP failures to Sentry
            SentryReporter.captureException(e, "TokenRefreshCoordinator")

            if (code == 400 || code == 401) {
                // Reading the error body can throw, so any failure is turned into an empty string.
                // An empty body does not look like HTML and falls through to ApiErrorParser for
                // the reason text.
                val body = try { e.response()?.errorBody()?.string() ?: "" } catch (_: Exception) { "" }
                val bodyTrimmed = body.trimStart()
                // The DOCTYPE check runs on the untrimmed body, so it also matches markup that
                // does not start the body.
                val looksLikeHtml = bodyTrimmed.startsWith("<") || body.contains("<!DOCTYPE", ignoreCase = true)
                // First failure: wait and retry once before giving up.
                if (!isRetry) {
                    if (looksLikeHtml) {
                        Log.w(TAG, "[WARN] 401 body looks like HTML (CDN/WAF?) — retrying in 2000ms")
                        SentryReporter.captureMessage("Token refresh 401 with HTML body — retrying", "TokenRefreshCoordinator")
                    } else {
                        Log.w(TAG, "[WARN] First $code on refresh — retrying in 2000ms before declaring session dead")
                    }
                    delay(REFRESH_RETRY_DELAY_MS)
                    // The retry runs inside the same withLock block as the first attempt, so
                    // queued callers keep waiting through the 2 s delay and the second request.
                    // Because Mutex is not reentrant, the retry must not call refreshIfNeeded.
                    return retryRefreshOnce()
                }

                // We already retried — treat as permanent.
                val reason = when {
                    body.contains("token_revoked", true) ->
                        "Session revoked (logged out from another device or admin action)"
                    body.contains("token_expired", true) ->
                        "Refresh token expired (90 days) — please login again"
                    body.contains("invalid_refresh_token", true) ->
                        "Session expired — please login again"
                    else ->
                        ApiErrorParser.extractMessage(e)
                }
                Log.e(TAG, "[CRITICAL] Session expired: $reason")
                SentryReporter.captureMessage("Session expired: $reason", "TokenRefreshCoordinator")
                sessionManager.onSessionExpired(reason)
                // The original HttpException is returned so callers can still inspect the status
                // code after the session has been expired.
                return Result.failure(e)
            }
        } else {
            // Unexpected non-HTTP error (e.g. IOException timeout, SSL failure)
            SentryReporter.captureException(e, "TokenRefreshCoordinator")
        }

        // Transient network issue — don't kill the session.
        return Result.failure(e)
    }

    /**
     * Single retry attempt after the 2-second delay. Any failure is handed
     * back to [handleRefreshError] as a retry.
     */
    private suspend fun retryRefreshOnce(): Result<Unit> {
        return try {
            // Tokens and device ID are read again rather than reused, so any value stored during
            // the delay is the one sent.
            val refreshToken = secureStorage.getRefreshToken()
                ?: return Result.failure(Exception("No refresh token on retry"))
            val deviceId = secureStorage.getDeviceId()
                ?: return Result.failure(Exception("No device ID on retry"))

            Log.d(TAG, "Retry: sending refresh request")
            val response = refreshApiProvider.get().refreshToken(
                refreshToken = refreshToken,
                deviceId = deviceId
            )
            TokenPersistence.save(response, secureStorage, authServiceProvider)
            // Clear any 429 deadline now that the server accepted the refresh.
            clearRefreshRateLimit()
            Log.i(TAG, "Retry: token refresh successful")
            Result.success(Unit)
        } catch (retryErr: Exception) {
            // With isRetry = true, a second 400/401 expires the session instead of retrying again,
            // so at most two requests are sent per locked refresh. A 429 on the retry still arms
            // the cooldown window.
            handleRefreshError(retryErr, isRetry = true)
        }
    }

    companion object {
        private const val TAG = "DradeDex.TokenRefresh"
        private const val REFRESH_RETRY_DELAY_MS = 2_000L

        // Bounds for the 429 backoff window: 30 s floor, 30 min ceiling so a
        // malformed Retry-After can't lock us out indefinitely.
        private const val RATE_LIMIT_MIN_WINDOW_MS = 30_000L
        private const val RATE_LIMIT_MAX_WINDOW_MS = 30 * 60_000L
    }

    /** Returns a [RateLimitedException] when we're inside a still-active 429 window, else null. */
    private fun currentRateLimitFailure(): RateLimitedException? {
        // When no window is armed the deadline is 0, which makes remaining negative and the result
        // null. An expired deadline gives the same null, so it never needs to be cleared
        // explicitly.
        val remaining = refreshRateLimitedUntilMs - SystemClock.elapsedRealtime()
        // The exception carries the remaining time, not the original window. For example, a
        // deadline at 100 000 ms checked at 70 000 ms reports 30 000 ms.
        return if (remaining > 0) RateLimitedException(remaining) else null
    }

    /** Arms the cooldown window. */
    private fun setRefreshRateLimit(retryAfterMs: Long, source: String) {
        // The server hint is clamped into the 30 s to 30 min range. For example, a 5 000 ms hint
        // becomes 30 000 ms and a two-hour hint becomes 1 800 000 ms.
        val bounded = retryAfterMs.coerceIn(RATE_LIMIT_MIN_WINDOW_MS, RATE_LIMIT_MAX_WINDOW_MS)
        // The deadline is measured on elapsedRealtime, so changes to the wall clock neither
        // shorten nor extend it.
        refreshRateLimitedUntilMs = SystemClock.elapsedRealtime() + bounded
        Log.w(TAG, "HTTP 429 on token refresh — cooling down for ${bounded}ms")
        SentryReporter.addBreadcrumb(
            category = "auth_throttle",
            message = "Token refresh rate-limited",
            data = mapOf(
                "retry_after_s" to (bounded / 1000).toString(),
                "source" to source
            ),
            level = SentryLevel.WARNING
        )
    }

    /** Clears the cooldown window after a successful refresh. */
    private fun clearRefreshRateLimit() {
        // The early return skips the log line on every ordinary success when no window was armed.
        if (refreshRateLimitedUntilMs == 0L) return
        Log.d(TAG, "Clearing token refresh rate-limit cooldown")
        refreshRateLimitedUntilMs = 0L
    }
}
