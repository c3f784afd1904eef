/*
 * Runs a four-step credential refresh for the VPN connection manager: it stops the running tunnel,
 * asks for new discovery credentials, pushes them into the auth service cache, and reconnects to
 * the current server. The class keeps no state beyond its constructor values and works on fields
 * of the shared VpnConnectionManager: the generation counter, the cancellation flag, the discovery
 * flags and the discovery signal. The generation captured at construction is checked against the
 * manager's live value twice, after stopping and before reconnecting, so a newer attempt or a
 * cancel ends the refresh quietly. Failures are reported through the manager, not thrown.
 */
package pro.dradedex.app.service

import android.util.Log
import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.database.Settings
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import pro.dradedex.app.domain.model.VpnError
import pro.dradedex.app.domain.model.VpnPauseReason
import pro.dradedex.app.service.statemachine.VpnEvent

/**
 * Every log line below also carries the reason given at construction, so interleaved refreshes can
 * be told apart.
 */
private const val TAG = "DradeDex.VpnConnMgr"

/**
 * Stops the current tunnel, refreshes the discovery credentials and reconnects
 * to the current server, aborting if the connection generation changes or the
 * connection is cancelled in between.
 */
internal class DiscoveryKeyRefresh(
    private val reason: String,
    private val connectionManager: VpnConnectionManager,
    private val refreshGeneration: Long
) {
    /**
     * Suspends through a stop wait of up to 5 s and a refresh of up to 10 s. It returns normally
     * on every path, and each early return leaves recovery to the manager call made just before
     * it.
     */
    @Suppress("LongMethod", "TooGenericExceptionCaught")
    suspend fun run() {
        Log.i(TAG, "[REFRESH:$reason] Step 1/4: Stopping current tunnel for key refresh")
        connectionManager.connectionLogger.info(null, "Stopping VPN to refresh credentials")

        try {
            // Set to false before BoxService.stop(), so anything that reads it while the service
            // shuts down sees false.
            Settings.startedByUser = false
            BoxService.stop()
            // A false result means the service was still up after 5000 ms, and only then is the
            // TUN force-closed.
            val stopped = connectionManager.waitForServiceStop(5_000)
            if (!stopped) {
                SentryLogcatAdapter.w(TAG, "[REFRESH:$reason] BoxService stop timeout -- force-closing TUN")
                BoxService.forceCloseTun("key refresh")
            }
        } catch (e: Exception) {
            // A stop error is only logged, and the refresh still goes on to the generation check.
            SentryLogcatAdapter.e(TAG, "[REFRESH:$reason] Failed to stop BoxService: ${e.message}")
        }

        // Abort if another connection attempt started or the connection was cancelled meanwhile.
        if (refreshGeneration != connectionManager.connectionGeneration || connectionManager.connectionCancelled) {
            Log.d(TAG, "[REFRESH:$reason] Aborted -- generation/cancelled changed")
            return
        }

        // 2. Call server to rotate keys (with 10s timeout to prevent infinite hang)
        Log.i(TAG, "[REFRESH:$reason] Step 2/4: Calling GET /v1/auth/refresh")
        connectionManager.connectionLogger.info(null, "Refreshing credentials")

        // Capture old discovery key ID for the result log
        val oldDiscoveryKeyId = connectionManager.secureStorage.discoveryKeyId

        // Null means the 10_000 ms timeout fired. Otherwise this is a Result, so a timeout and a
        // refresh error take separate paths. For example, a refresh that takes 12 s ends in
        // ConnectionTimeout(10).
        val refreshResult = withTimeoutOrNull(10_000) {
            connectionManager.refreshResult()
        }

        if (refreshResult == null) {
            // Timeout
            SentryLogcatAdapter.e(TAG, "[REFRESH:$reason] Token refresh timed out after 10s")
            connectionManager.connectionLogger.error(null, "Credential refresh timed out", "timeout", "REFRESH_TIMEOUT")
            // The failed refresh is recorded in the state machine before recovery is handed off.
            // The error path below does the same.
            connectionManager.trackStateMachine(VpnEvent.KeyRefreshResult(success = false))
            connectionManager.handleRefreshRecoveryFailure(
                logTag = "REFRESH:$reason",
                error = Exception("Token refresh timeout after 10s"),
                failureError = VpnError.ConnectionTimeout(10)
            )
            return
        }
        refreshResult.onFailure { e ->
            SentryLogcatAdapter.e(TAG, "[REFRESH:$reason] Token refresh failed: ${e.message}")
            connectionManager.connectionLogger.error(null, "Credential refresh failed", e.message, "REFRESH_FAIL")
            connectionManager.trackStateMachine(VpnEvent.KeyRefreshResult(success = false))
            connectionManager.handleRefreshRecoveryFailure(
                logTag = "REFRESH:$reason",
                error = e,
                failureError = VpnError.DiscoveryFailed(
                    "Couldn't refresh your session automatically. Please try again."
                )
            )
            return
        }

        // 3. Verify we got new discovery keys + sync to libbox cache
        // Log key refresh result details
        val newDiscoveryKeyId = connectionManager.secureStorage.discoveryKeyId
        val newDiscoveryKey = connectionManager.secureStorage.discoveryKey
        Log.i(TAG,
            "[REFRESH:$reason] Step 3/4: Key refresh result: oldKeyId=$oldDiscoveryKeyId, " +
            "newKeyId=$newDiscoveryKeyId, hasNewKey=${!newDiscoveryKey.isNullOrBlank()}")

        // Both the key and its ID must be non-blank. A refresh that succeeded but left either one
        // blank is treated as a failure, and no KeyRefreshResult event is recorded on this path.
        if (newDiscoveryKey.isNullOrBlank() || newDiscoveryKeyId.isNullOrBlank()) {
            SentryLogcatAdapter.e(TAG, "[REFRESH:$reason] Refresh succeeded but no discovery credentials returned")
            connectionManager.connectionLogger.error(null, "Refresh OK but no discovery key", null, "NO_DISC_KEY")
            val error = VpnError.DiscoveryFailed("Server did not return new discovery credentials. Please re-login.")
            connectionManager.handleRefreshRecoveryFailure(
                logTag = "REFRESH:$reason/no_discovery_key",
                error = IllegalStateException(error.userMessage),
                failureError = error
            )
            return
        }

        // Sync the new discovery credentials to the AuthService cache.
        val synced = connectionManager.authServiceProvider.refreshCredentials()
        // A false result from refreshCredentials is not fatal: the cache is invalidated instead,
        // and the reconnect still goes ahead.
        if (synced) {
            Log.i(TAG, "[REFRESH:$reason] [OK] New discovery credentials synced to libbox")
            connectionManager.connectionLogger.success(null, "Discovery credentials updated")
        } else {
            // Sync failed -- invalidate cache as fallback
            connectionManager.authServiceProvider.invalidate()
            Log.d(TAG, "[REFRESH:$reason] AuthService cache invalidated (will reload)")
        }

        // Check cancellation again before reconnecting.
        if (refreshGeneration != connectionManager.connectionGeneration || connectionManager.connectionCancelled) {
            Log.d(TAG, "[REFRESH:$reason] Aborted before reconnect -- generation/cancelled changed")
            return
        }

        // 4. Reconnect with new credentials
        Log.i(TAG, "[REFRESH:$reason] Step 4/4: Restarting tunnel with new discovery key")
        // Success is reported to the state machine only after the second generation check passes.
        connectionManager.trackStateMachine(VpnEvent.KeyRefreshResult(success = true))
        connectionManager.connectionLogger.info(null, "Reconnecting with new credentials")

        val server = connectionManager._currentServer.value
        if (server == null) {
            SentryLogcatAdapter.e(TAG, "[REFRESH:$reason] No current server -- cannot reconnect")
            // With no server to reconnect to, a paused recovery is projected only while the user
            // still wants the VPN on, has not cancelled and has not set the user-off latch.
            // Otherwise the session is marked dead and a no-server event is dispatched under the
            // current generation.
            if (Settings.vpnIntendedOn && !connectionManager.connectionCancelled && !connectionManager.userOffLatch) {
                connectionManager.projectPausedRecoveryWhileIntentOn(
                    reason = "refresh_no_server",
                    fallbackReason = VpnPauseReason.TRANSIENT_CONNECT,
                    transitionToPersisted = false
                )
            } else {
                Settings.vpnSessionAlive = false
                connectionManager.dispatchVpnEvent(
                    VpnEvent.RefreshReconnectNoServer("refresh_no_server"),
                    "refresh_no_server",
                    "sensor/refresh_no_server",
                    connectionManager.connectionGeneration
                )
            }
            return
        }

        // Reset discovery state for fresh start
        connectionManager.discoveryFailed = false
        connectionManager.discoverySucceeded = false
        connectionManager.discoveryPhaseStarted = false
        // Completing the old signal with FAILED wakes any coroutine still awaiting it before the
        // signal is replaced. If the signal was already completed, complete() just returns false.
        connectionManager.discoverySignal.complete(VpnConnectionManager.DiscoveryResult.FAILED)
        connectionManager.discoverySignal = CompletableDeferred()
        connectionManager.discoveryFailureReason = null
        connectionManager.logMessageHandler.resetBackendTracking()
        connectionManager.stopRequested.set(false)

        try {
            // Only one retry is allowed. The outcome is only logged here, and no recovery handler
            // runs on failure.
            connectionManager.connect(server, maxRetries = 1).onSuccess {
                Log.i(TAG, "[REFRESH:$reason] [OK] Reconnection successful after key refresh!")
                connectionManager.connectionLogger.success(null, "Reconnected successfully")
            }.onFailure { e ->
                SentryLogcatAdapter.e(TAG, "[REFRESH:$reason] Reconnection failed after key refresh: ${e.message}")
            }
        } catch (e: Exception) {
            // An exception thrown by connect, as opposed to a failed Result, is likewise only
            // logged, with its stack trace.
            SentryLogcatAdapter.e(TAG, "[REFRESH:$reason] Reconnection threw: ${e.message}", e)
        }
    }
}
