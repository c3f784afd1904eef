package pro.dradedex.app.service

import android.util.Log
import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.database.Settings
import io.sentry.android.core.SentryLogcatAdapter
import pro.dradedex.app.bg.VpnReconnectWorker
import pro.dradedex.app.service.observability.Owner
import pro.dradedex.app.service.observability.StopReason
import pro.dradedex.app.service.observability.SwitchClass
import pro.dradedex.app.service.statemachine.VpnEvent

/**
 * Called when network recovery times out.
 *
 * Stands down: stops BoxService, registers network callback for auto-reconnect, schedules WorkManager.
 */
private suspend fun VpnConnectionManager.handleRecoveryTimeout() {
    // Try to stop BoxService, but don't pause indefinitely on failure.
    try {
        // A failed stop is logged below and does not abort the handler, so auto-reconnect is still
        // set up.
        BoxService.stop(Owner.LEGACY_NRM, StopReason.WAKE_RECOVERY, SwitchClass.W_WAKE, "VpnConnectionManager.networkRecoveryTimeout")
        // Waits at most 5000 ms for the service to stop.
        waitForServiceStop(5_000)
    } catch (e: Exception) {
        SentryLogcatAdapter.e("DradeDex.VpnConnMgr", "Failed to stop BoxService: ${e.message}")
        // Don't pause — continue to auto-reconnect setup below
    }

    // Guard against user cancel during the stop window
    if (connectionCancelled || !Settings.vpnIntendedOn) {
        // A user disconnect during the stop wait wins, so no reconnect callback or worker is
        // registered.
        Log.d("DradeDex.VpnConnMgr", "[RECOVERY] Disconnect detected during service stop, skipping auto-reconnect registration")
        return
    }

    // VPN is off. Now register the network callback to auto-reconnect when a network comes back.
    stopTokenKeepAlive()
    // The permanent callback is removed before the auto-reconnect one is added, so only one
    // callback reacts to the returning network.
    networkRecovery.unregisterPermanentCallback()
    networkRecovery.registerAutoReconnectCallback()

    // Schedule WorkManager reconnect
    VpnReconnectWorker.schedule(context)

    // Reflect pause in UI
    connectionLogger.info(null, "VPN paused — waiting for network to auto-reconnect")
    // The attempt is clamped to at least 1, so the UI never shows attempt 0.
    dispatchVpnEvent(
        VpnEvent.RecoveryTimeoutPaused(
            server = _currentServer.value,
            connectedAt = connectionTime,
            attempt = networkRecovery.recoveryAttempt.coerceAtLeast(1),
            reason = "Waiting for network...",
        ),
        context = "recovery_timeout_paused",
        source = "sensor/recovery_timeout_paused",
        generation = connectionGeneration,
    )
}
