package pro.dradedex.app.service

import android.util.Log

import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.database.Settings
import io.sentry.android.core.SentryLogcatAdapter

import kotlinx.coroutines.delay

import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.service.statemachine.VpnEvent

private const val TAG = "DradeDex.VpnConnMgr"

/**
 * initialFailureAutoRetry — retry after initial failure
 * Cleans up the running service before entering auto-reconnect mode.
 */
internal suspend fun VpnConnectionManager.retryAfterInitialFailure() {
    // Clean up: stop any lingering BoxService before retrying
    delay(50L)
    // Closing the TUN before stop() means traffic is not left routed into a dead tunnel while the
    // service winds down.
    try {
        BoxService.forceCloseTun("initial connect network failure")
        // Set before stop() so stop handling can tell this teardown apart from a user stop.
        initialNetworkRecoveryStopInProgress = true
        BoxService.stop()
        waitForServiceStop(5000L)
    } catch (e: Exception) {
        SentryLogcatAdapter.e(TAG, "Failed to stop BoxService: ${e.message}")
        BoxService.forceCloseTun("initial connect cleanup exception")
        initialNetworkRecoveryStopInProgress = false
    }
    // Check again after cleanup — user might have disconnected during stop()
    if (!Settings.vpnIntendedOn) {
        Log.d(TAG, "[RETRY] User disconnected during cleanup, aborting auto-reconnect")
        return
    }
    // Clear stale state before auto-reconnect
    stopTokenKeepAlive()
    // Switch callback: PERMANENT → AUTO_RECONNECT
    networkRecovery.unregisterPermanentCallback()
    // Only one callback is meant to be active; the permanent one is removed before the
    // auto-reconnect one is added.
    networkRecovery.registerAutoReconnectCallback()
    // Initial connect network retry is fail-open: VpnIntended is kept,
    // only paused/auto-reconnect mode is entered.
    connectionCancelled = false
    // Both stop markers are cleared because the intent stays on, so later reconnect logic will not
    // treat this as a cancel.
    stopRequested.set(false)
    // Check vpnIntendedOn — if user already disconnected, don't spawn reconnect loop
    if (!Settings.vpnIntendedOn) {
        Log.d(TAG, "[RETRY] vpnIntendedOn=false after cleanup — aborting auto-reconnect (user disconnected)")
        return
    }
    // Enter paused/waiting state
    connectionLogger.info(null, "VPN paused — waiting for network to auto-reconnect")
    val waitingServer = _currentServer.value
    // startedAt keeps the original connection time, not the time of this retry.
    val waitingSince = connectionTime
    applyReconnectEscalationVpnState(
        VpnState.Reconnecting(
            server = waitingServer,
            attempt = 1,
            reason = "Waiting for network...",
            isPaused = true,
            connectedAt = waitingSince,
            noNetwork = true
        ),
        "no_network_auto_reconnect"
    )
    // The state is applied directly first, then the same transition goes through the state machine
    // with the same reason.
    dispatchVpnEvent(
        VpnEvent.PausedReconnectEntered(
            reason = "no_network_auto_reconnect",
            noNetwork = true,
            generation = connectionGeneration,
            server = waitingServer,
            connectedAt = waitingSince
        ),
        context = "no_network_auto_reconnect",
        source = "sensor/no_network_auto_reconnect",
        generation = connectionGeneration
    )
}
