package pro.dradedex.app.service

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import io.nekohasekai.sfa.BuildConfig
import pro.dradedex.app.auth.SessionManager
import pro.dradedex.app.data.local.SecureStorage
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.domain.repository.AuthRepository

/**
 * Coroutine-based keepalive job for the VPN session token.
 *
 * Polls on a fixed interval (60s by default) while the VPN is Connected or
 * Reconnecting; refreshes the token once it falls within the 5-minute window
 * before expiry, retrying failed refreshes with backoff.
 *
 * Depends on a Host interface for the VPN state, the client-config refresh
 * and ownership of the keepalive job.
 */
class TokenKeepAliveCoordinator(
    private val scope: CoroutineScope,
    private val sessionManager: SessionManager,
    private val secureStorage: SecureStorage,
    private val authRepository: AuthRepository,
    private val authServiceProvider: LibboxAuthServiceProvider,
    private val credentialManager: VpnCredentialManager,
    private val tokenRefreshAlarm: TokenRefreshAlarmManager,
    private val connectionLogger: ConnectionLogger,
    private val host: Host,
    private val pollIntervalMs: Long = DEFAULT_POLL_INTERVAL_MS,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {

    /**
     * Bridge to the owning service — narrow surface for what keepalive needs:
     *   - poll VPN state (Connected/Reconnecting gate)
     *   - check + refresh clientConfig (occasionally stale)
     *   - own keepAliveJob field for re-entrant start/stop
     *   - lifecycle callbacks
     */
    interface Host {
        fun vpnState(): VpnState
        suspend fun refreshClientConfigIfStale()
        fun getKeepAliveJob(): Job?
        fun setKeepAliveJob(job: Job?)
        fun onKeepAliveStarting()
        fun onKeepAliveStopped()
    }

    /** Main keepalive entry point — replaces any running keepalive job. */
    fun start() {
        // Cancelling first makes start() re-entrant: a second call replaces the running job and
        // alarm rather than adding a parallel loop.
        stop()
        Log.i(TAG, "[KEEPALIVE] Starting token keepalive job (60s polling)")
        host.onKeepAliveStarting()
        // Also schedule a headless AlarmManager wake alongside the coroutine loop.
        tokenRefreshAlarm.scheduleRefresh()
        host.setKeepAliveJob(
            scope.launch {
                var retries = 0
                while (true) {
                    try {
                        // Delay comes before the first check, so the first expiry check happens
                        // one poll interval after start, not immediately.
                        delay(pollIntervalMs)
                        // Checking expiry before VPN state lets an expired session end the job
                        // even while the VPN is still connected.
                        if (sessionManager.isSessionExpired()) {
                            Log.w(
                                TAG,
                                "[KEEPALIVE] Session expired (set by coordinator) — stopping keepalive",
                            )
                            break
                        }
                        val currentState = host.vpnState()
                        // Reconnecting counts as live so a brief reconnect does not stop the
                        // keepalive; any other state ends the loop.
                        if (currentState !is VpnState.Connected && currentState !is VpnState.Reconnecting) {
                            Log.d(
                                TAG,
                                "[KEEPALIVE] VPN no longer connected (state=${currentState::class.java.simpleName}), stopping",
                            )
                            break
                        }

                        // 1b. Refresh the client config if it is stale
                        if (secureStorage.isClientConfigStale()) {
                            host.refreshClientConfigIfStale()
                        }

                        // 2. Check token expiry
                        val expiresAt = secureStorage.getTokenExpiresAt()
                        // Negative when the token is already past expiry; that still falls into
                        // the refresh branch below.
                        val remainingMs = expiresAt - nowMs()

                        // Refreshes once 5 minutes or less remain. With 60s polling the refresh
                        // starts between T-5min and T-4min.
                        if (remainingMs > TOKEN_REFRESH_WINDOW_MS) {
                            // Token still valid — nothing to do
                            if (remainingMs % (5 * 60 * 1000L) < 60_000L) {
                                Log.d(
                                    TAG,
                                    "[KEEPALIVE] Token valid for ${remainingMs / 1000 / 60}min — no refresh needed",
                                )
                            }
                            // Skips the refresh steps only; the loop goes on to the next poll.
                            continue
                        }

                        // 3. Token within refresh window — refresh it
                        Log.i(TAG, "[KEEPALIVE] Token expires in ${remainingMs / 1000}s — refreshing...")

                        val result = authRepository.refreshToken()
                        val refreshError = result.exceptionOrNull()
                        if (refreshError == null) {
                            // Any success clears the failure count, so backoff restarts from 10s
                            // next time.
                            retries = 0
                            val newExpiresAt = secureStorage.getTokenExpiresAt()
                            val newRemainingMs = newExpiresAt - nowMs()
                            Log.i(
                                TAG,
                                "[KEEPALIVE] Token refreshed (valid for ${newRemainingMs / 1000 / 60}min)",
                            )

                            // 4. Push the new token to AuthService via setCredentials; if that
                            // fails, invalidate so the next load picks up the fresh token.
                            val authOk = authServiceProvider.refreshCredentials()
                            if (authOk) {
                                Log.d(TAG, "[KEEPALIVE] AuthService credentials synced via setCredentials()")
                            } else {
                                // Falls back to dropping the cached AuthService so the next load
                                // reads the refreshed token.
                                authServiceProvider.invalidate()
                                Log.d(TAG, "[KEEPALIVE] AuthService cache invalidated (will reload)")
                            }

                            // 5. Re-generate credentials for current server with new token
                            credentialManager.currentServerId.value?.let { sid ->
                                credentialManager.fetchCredentials(sid)
                                Log.d(TAG, "[KEEPALIVE] VPN credentials re-generated for server=$sid")
                            }
                            // Re-arm the headless wake.
                            tokenRefreshAlarm.scheduleRefresh()
                        } else {
                            retries++
                            Log.e(
                                TAG,
                                "[KEEPALIVE] Token refresh failed (attempt $retries/$MAX_RETRIES): ${refreshError.message}",
                            )

                            // After three consecutive failures the counter resets to 0 and the
                            // loop keeps polling, so a new round of three attempts starts on the
                            // next poll instead of the job ending.
                            if (retries >= MAX_RETRIES) {
                                Log.e(
                                    TAG,
                                    "[KEEPALIVE] Max retries reached — token expired, current session stays but reconnects will fail",
                                )
                                // The connection logger is called on the main dispatcher, while
                                // the loop itself runs on whatever dispatcher the scope provides.
                                withContext(Dispatchers.Main) {
                                    connectionLogger.warning(
                                        step = null,
                                        message = "Session token expired",
                                        details = "VPN stays connected but may not recover after network change",
                                    )
                                }
                                retries = 0
                                continue
                            }

                            // Wait before retry (10s, then 20s)
                            val retryDelay = (10_000L * (1L shl (retries - 1)))
                            Log.w(TAG, "[KEEPALIVE] Retrying in ${retryDelay / 1000}s...")
                            delay(retryDelay)
                        }
                    } catch (e: CancellationException) {
                        Log.d(TAG, "[KEEPALIVE] Job cancelled")
                        throw e
                    } catch (e: Exception) {
                        Log.e(TAG, "[KEEPALIVE] Unexpected error: ${e.message}", e)
                        // Waits a full poll interval after an unexpected error so a persistent
                        // failure does not spin the loop.
                        delay(pollIntervalMs)
                    }
                }
                Log.i(TAG, "[KEEPALIVE] Token keepalive job ended")
            },
        )
    }

    fun stop() {
        host.getKeepAliveJob()?.let { job ->
            if (job.isActive) {
                Log.d(TAG, "[KEEPALIVE] Stopping token keepalive job")
                // Cancel is cooperative; the loop observes it at its next delay or suspend call.
                job.cancel()
            }
        }
        // The job reference is cleared even when the job had already finished, so
        // getKeepAliveJob() returns null after stop().
        host.setKeepAliveJob(null)
        // Drop the alarm wake too — VPN may be stopped, no point waking for a refresh.
        tokenRefreshAlarm.cancel()
        host.onKeepAliveStopped()
    }

    /**
     * DEBUG-only E2E hook — fires the token-refresh path outside the normal T-5min window.
     * Sets tokenExpiresAt to expire in 1 minute, then refreshes immediately (up to 2 attempts)
     * and syncs AuthService and VPN credentials the same way the keepalive loop does.
     * Returns false in non-DEBUG builds or when the VPN is not connected.
     */
    suspend fun e2eForceRefresh(reason: String): Boolean {
        // Returns before touching stored expiry, so release builds never change token state
        // through this hook.
        if (!BuildConfig.DEBUG) {
            Log.w(TAG, "e2eForceRefresh ignored (non-DEBUG)")
            return false
        }
        Log.e(TAG, "$E2E_INJECT_MARKER reason=$reason")
        val currentState = host.vpnState()
        if (currentState !is VpnState.Connected && currentState !is VpnState.Reconnecting) {
            Log.e(TAG, "$E2E_INJECT_MARKER abort: not connected (state=${currentState::class.java.simpleName})")
            return false
        }
        // Pull tokenExpiresAt in to now+1min so the refresh below is due immediately.
        secureStorage.saveTokenExpiresAt(nowMs() + 60_000L)
        Log.i(TAG, "[KEEPALIVE] Token expires in 60s — refreshing...")
        // Refresh-attempt through refreshToken() — the same path the keepalive loop uses.
        var attempt = 0
        var refreshed = authRepository.refreshToken()
        // No delay between attempts: at most two refreshToken() calls in total, unlike the loop's
        // backoff.
        while (!refreshed.isSuccess) {
            attempt++
            Log.w(TAG, "$E2E_INJECT_MARKER refresh failed attempt=$attempt/2: ${refreshed.exceptionOrNull()?.message}")
            if (attempt >= 2) {
                Log.e(TAG, "$E2E_INJECT_MARKER refresh failed")
                return false
            }
            refreshed = authRepository.refreshToken()
        }
        val newExp = secureStorage.getTokenExpiresAt()
        val remainMin = (newExp - nowMs()) / 1000 / 60
        Log.i(TAG, "[KEEPALIVE] Token refreshed (valid for ${remainMin}min)")
        // Update AuthService the same way as the keepalive loop.
        if (authServiceProvider.refreshCredentials()) {
            Log.d(TAG, "[KEEPALIVE] AuthService credentials synced via setCredentials()")
        } else {
            authServiceProvider.invalidate()
        }
        credentialManager.currentServerId.value?.let { sid ->
            credentialManager.fetchCredentials(sid)
        }
        // Wakeup alarm scheduled anew.
        tokenRefreshAlarm.scheduleRefresh()
        Log.i(TAG, "$E2E_INJECT_MARKER ok")
        return true
    }

    companion object {
        /**
         * The tag is shared with other connection logging, so keepalive lines are told apart by
         * the [KEEPALIVE] prefix.
         */
        private const val TAG = "DradeDex.VpnConnMgr"
        private const val DEFAULT_POLL_INTERVAL_MS = 60_000L
        private const val TOKEN_REFRESH_WINDOW_MS = 5 * 60 * 1000L
        private const val MAX_RETRIES = 3
        /**
         * Public so test harnesses can match these log lines.
         */
        const val E2E_INJECT_MARKER = "[E2E_INJECT_TOKEN_KEEPALIVE]"
    }
}
