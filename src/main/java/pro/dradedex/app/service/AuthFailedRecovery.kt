package pro.dradedex.app.service

import android.util.Log
import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.database.Settings
import kotlinx.coroutines.withTimeoutOrNull
import pro.dradedex.app.domain.model.VpnError
import pro.dradedex.app.service.statemachine.VpnEvent

private const val TAG = "DradeDex.VpnConnMgr"

/**
 * Auth Failed recovery: could be a normal token expiry (e.g. a stale token after Doze)
 * or a genuine session kick. While connected, try a token refresh once before giving up.
 *
 * Steps:
 * 1. Stop the tunnel (needs direct network to refresh token)
 * 2. Refresh token on the direct network
 * 3. Resync libbox AuthService settings and re-fetch credentials for the current server
 * 4. Auto-reconnect if refresh succeeded; report the recovery failure otherwise
 */
internal suspend fun VpnConnectionManager.recoverFromAuthFailure(msg: String, isPaid: Boolean) {
    // Device limit: clean message + alert
    val isDeviceLimit = SingBoxLogParser.isDeviceLimitError(msg)
    if (isDeviceLimit) {
        // Missing counts fall back to 1 so the alert always has numbers to show, e.g. "1/1".
        val current = SingBoxLogParser.extractDeviceCount(msg, "active") ?: 1
        val limit = SingBoxLogParser.extractDeviceCount(msg, "limit") ?: 1
        stopServiceAndNotify(VpnError.DeviceLimitExceeded(current, limit), "DEV_LIMIT")
        return
    }

    // Only a session that got past discovery gets a refresh attempt; an auth failure before that
    // goes straight to the API device check below.
    if (discoverySucceeded) {
        // Already tried recovery once? Show alert, don't loop
        if (authFailRecoveryAttempted) {
            Log.e(TAG, "[DEVICE] Auth failed (recovery already attempted) -> SESSION KICKED! isPaid=$isPaid")
            stopServiceAndNotify(VpnError.SessionKicked(msg.take(200), isPaid), "SESSION_KICKED")
            return
        }
        // Set before any await so a second auth failure arriving during this recovery takes the
        // session-kicked branch instead of starting another refresh cycle.
        authFailRecoveryAttempted = true
        authFailRecoveryInFlight = true
        // Cleared so the stop performed below and the later reconnect are not mistaken for a
        // pending user stop.
        stopRequested.set(false)

        Log.w(TAG, "[AUTH-RECOVERY] Auth failed while connected — attempting token refresh + reconnect (may be stale token from Doze)")
        connectionLogger.warning(null, "Auth failed — refreshing token", "Attempting recovery (possible stale token after Doze)")

        try {
            // Step 1: Stop tunnel so token refresh can reach the control plane directly
            try {
                Log.i(TAG, "[AUTH-RECOVERY] Stopping tunnel for direct network access")
                // Cleared before stopping so the stop is treated as internal rather than a
                // user-initiated shutdown.
                Settings.startedByUser = false
                BoxService.stop()
                val stopped = waitForServiceStop(timeoutMs = 5_000L)
                if (!stopped) {
                    Log.w(TAG, "[AUTH-RECOVERY] BoxService stop timeout — force-closing TUN")
                    BoxService.forceCloseTun("auth recovery")
                }
            } catch (e: Exception) {
                Log.w(TAG, "[AUTH-RECOVERY] Failed to stop BoxService: ${e.message}")
                try {
                    // Force-close the TUN even if BoxService.stop() threw
                    BoxService.forceCloseTun("auth recovery fallback")
                } catch (_: Exception) {
                    // TUN may not be running
                }
            }

            // Step 2: Refresh token on direct network
            val result = withTimeoutOrNull(10_000L) { refreshResult() }
            if (result == null) {
                Log.e(TAG, "[AUTH-RECOVERY] Token refresh timed out after 10s")
                trackStateMachine(VpnEvent.AuthRecoveryResult(success = false))
                connectionLogger.error(null, "Token refresh failed", "timeout")
                handleRefreshRecoveryFailure(
                    logTag = "AUTH-RECOVERY",
                    error = Exception("Token refresh timeout after 10s"),
                    failureError = VpnError.ConnectionTimeout(10)
                )
            } else if (result.isSuccess) {
                Log.i(TAG, "[AUTH-RECOVERY] Token refreshed, syncing to libbox...")

                // Step 3: Resync libbox AuthService settings
                if (authServiceProvider.refreshCredentials()) {
                    Log.d(TAG, "[AUTH-RECOVERY] AuthService credentials synced")
                } else {
                    // When the sync fails, the cached AuthService is dropped so the next use
                    // rebuilds it with the new token instead of keeping the stale one.
                    authServiceProvider.invalidate()
                }
                // Re-fetch credentials for the current server with the new token
                credentialManager.currentServerId.value?.let { credentialManager.fetchCredentials(it) }
                connectionLogger.info(null, "Token refreshed, reconnecting...")
                trackStateMachine(VpnEvent.AuthRecoveryResult(success = true))
                // Refresh token alarm for the new token
                tokenRefreshAlarm.scheduleRefresh()

                // Step 4: Reconnect (guard against "Disconnect" tap during recovery)
                if (!Settings.vpnIntendedOn || connectionCancelled) {
                    Log.d(TAG, "[AUTH-RECOVERY] Skipping reconnect — user disconnected during recovery")
                    return
                }
                val server = _currentServer.value
                if (server != null) {
                    connect(server)
                } else {
                    Log.e(TAG, "[AUTH-RECOVERY] No server to reconnect to")
                    // compareAndSet leaves the flag untouched if a stop was already requested
                    // elsewhere.
                    stopRequested.compareAndSet(false, true)
                    stopServiceAndNotify(VpnError.SessionKicked(msg.take(200), isPaid), "SESSION_KICKED")
                }
            } else {
                // A failed Result with no exception leaves the tunnel stopped and reports nothing
                // here.
                val refreshError = result.exceptionOrNull()
                if (refreshError != null) {
                    Log.e(TAG, "[AUTH-RECOVERY] Token refresh failed: ${refreshError.message}")
                    connectionLogger.error(null, "Token refresh failed", refreshError.message)
                    trackStateMachine(VpnEvent.AuthRecoveryResult(success = false))
                    handleRefreshRecoveryFailure(
                        logTag = "AUTH-RECOVERY",
                        error = refreshError,
                        failureError = VpnError.DiscoveryFailed("Couldn't restore the connection automatically. Please try again.")
                    )
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "[AUTH-RECOVERY] Recovery failed: ${e.message}")
            trackStateMachine(VpnEvent.AuthRecoveryResult(success = false))
            handleRefreshRecoveryFailure(
                logTag = "AUTH-RECOVERY",
                error = e,
                failureError = VpnError.DiscoveryFailed("Couldn't restore the connection automatically. Please try again.")
            )
        } finally {
            // Cleared on every exit path, including the early return for a user disconnect and any
            // exception, so in-flight state never sticks.
            authFailRecoveryInFlight = false
        }
    } else {
        // Not connected yet: ask the API whether a device limit or block caused the failure
        val deviceError = checkDeviceLimitFromApi()
        if (deviceError != null) {
            val reason = when (deviceError) {
                is VpnError.DeviceLimitExceeded -> {
                    Log.e(TAG, "[DEVICE] Auth failed due to DEVICE LIMIT: ${deviceError.current}/${deviceError.limit}")
                    "DEV_LIMIT"
                }
                is VpnError.DeviceBlocked -> {
                    Log.e(TAG, "[DEVICE] Auth failed due to DEVICE BLOCKED: ${deviceError.deviceId}")
                    "DEV_BLOCKED"
                }
                else -> "AUTH_FAILED"
            }
            stopServiceAndNotify(deviceError, reason)
        } else {
            // Message trimmed to 100 characters here, against 200 for session-kick errors.
            stopServiceAndNotify(VpnError.InvalidCredentials(msg.take(100)), "AUTH_FAILED")
        }
    }
}
