package pro.dradedex.app.data.api

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import javax.inject.Inject
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import pro.dradedex.app.auth.SessionManager
import pro.dradedex.app.data.local.SecureStorage

/**
 * OkHttp Authenticator that handles 401 responses by refreshing
 * the access token via the JWT refresh flow.
 *
 * When a request gets 401:
 * 1. Checks if SessionManager is in terminal EXPIRED state → fast-fail (return null)
 * 2. Guard: skip auth endpoints (/auth/refresh, /auth/telegram etc.)
 * 3. Check if the access token was already refreshed by another caller
 * 4. Delegate to TokenRefreshCoordinator for the actual refresh
 * 5. Retry the original request with new token
 * 6. If refresh fails or max retries reached → return null (give up)
 *
 * Concurrency: refresh coordination is delegated to TokenRefreshCoordinator,
 * so that multiple OkHttp threads don't each call auth/refresh on their own.
 */
class TokenAuthenticator @Inject constructor(
    private val secureStorage: SecureStorage,
    private val refreshCoordinator: TokenRefreshCoordinator,
    private val sessionManager: SessionManager,
) : Authenticator {

    companion object {
        private const val TAG = "DradeDex.TokenAuth"
        /**
         * With 2, one request gets at most two retried attempts after the first 401.
         */
        private const val MAX_RETRY_COUNT = 2
        private const val HEADER_RETRY_COUNT = "X-Retry-Count"
    }

    override fun authenticate(route: Route?, response: Response): Request? {
        if (sessionManager.isSessionExpired()) {
            Log.d(TAG, "Session expired — not retrying ${response.request.url.encodedPath}")
            return null
        }
        Log.d(TAG, "authenticate() called for ${response.request.url.encodedPath}")

        // The retry count travels in a request header because OkHttp calls this once per 401 with
        // no other per-request state.
        val retryCount = response.request.header(HEADER_RETRY_COUNT)?.toIntOrNull() ?: 0

        // Guard: max retry count reached
        if (retryCount >= MAX_RETRY_COUNT) {
            SentryLogcatAdapter.w(TAG, "Max retry count reached ($retryCount), giving up")
            return null
        }

        // Guard: don't retry auth endpoints (avoid infinite loops)
        val path = response.request.url.encodedPath
        // Substring checks, so any path containing these segments is excluded, including nested
        // ones.
        if (path.contains("/auth/refresh") || path.contains("/auth/telegram")
            || path.contains("/auth/google") || path.contains("/auth/email")
            || path.contains("/auth/logout")
        ) {
            Log.d(TAG, "Not retrying auth endpoint: $path")
            return null
        }

        // Extract the token we just sent (for staleness check)
        val currentToken = response.request.header("Authorization")?.removePrefix("Bearer ")
            ?: run {
                Log.d(TAG, "No Authorization header on original request — not a token issue")
                return null
            }

        // Check if token was already refreshed before we even ask coordinator
        val freshToken = secureStorage.accessToken.value
        // If storage already holds a different token, another thread refreshed while this request
        // was in flight; retrying with it avoids a second refresh call.
        if (freshToken != null && freshToken != currentToken) {
            Log.d(TAG, "Token already refreshed by another caller, retrying with new token")
            return retryWith(response, freshToken, retryCount)
        }

        // Delegate to coordinator
        Log.d(TAG, "Delegating to TokenRefreshCoordinator (attempt ${retryCount + 1})")
        // Blocks the OkHttp thread, which is allowed here because authenticate runs synchronously
        // on the call's thread.
        val result = runBlocking {
            refreshCoordinator.refreshIfNeeded()
        }

        return if (result.isSuccess) {
            // Reads storage again because the coordinator's result carries only success, not the
            // token itself.
            val newToken = secureStorage.accessToken.value
            if (newToken != null) {
                Log.d(TAG, "Refresh successful, retrying original request")
                retryWith(response, newToken, retryCount)
            } else {
                SentryLogcatAdapter.w(TAG, "Refresh succeeded but no access token available")
                null
            }
        } else {
            val error = result.exceptionOrNull()
            if (error is TokenRefreshCoordinator.RateLimitedException) {
                SentryLogcatAdapter.w(TAG, "Refresh rate-limited: retry after ${error.retryAfterMs}ms")
            } else {
                SentryLogcatAdapter.e(TAG, "Refresh failed: ${error?.message}")
            }
            null
        }
    }

    /**
     * Header replaces any previous values, so repeated retries keep one Authorization and one
     * counter.
     */
    private fun retryWith(response: Response, token: String, retryCount: Int): Request {
        return response.request.newBuilder()
            .header("Authorization", "Bearer $token")
            .header(HEADER_RETRY_COUNT, (retryCount + 1).toString())
            .build()
    }
}
