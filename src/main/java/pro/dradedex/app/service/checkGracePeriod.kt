package pro.dradedex.app.service

import android.util.Log

import io.nekohasekai.sfa.database.Settings
import io.sentry.android.core.SentryLogcatAdapter

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.service.statemachine.VpnEvent

private const val TAG = "DradeDex.VpnConnMgr"

/**
 * Grace Period — Connected state gated
 * Ensures the UI doesn't flap between Connected→Disconnected→Connecting
 * during brief transient disconnects.
 */
internal suspend fun VpnConnectionManager.checkGracePeriod() {
    // Waits 3 s before acting, so a brief drop that recovers meanwhile never shows the banner.
    delay(3000L)
    if (connectionCancelled) return
    // Double-check: if user disconnected DURING grace period, abort everything
    if (!Settings.vpnIntendedOn) {
        Log.d(TAG, "[GRACE] vpnIntendedOn=false during grace period, aborting")
        return
    }
    // Also check: if state is Disconnecting/Disconnected, another flow is handling it
    val curState = _vpnState.value
    // Another flow already owns teardown here; dispatching GracePeriodExpired would fight it.
    if (curState is VpnState.Disconnecting || curState is VpnState.Disconnected) {
        Log.d(TAG, "[GRACE] State is $curState during grace period, aborting")
        return
    }
    SentryLogcatAdapter.w(TAG, "[GRACE] Grace period expired → transitioning to Reconnecting")
    connectionLogger.warning(
        null,
        "Grace period expired — showing reconnecting banner",
        "hysteria2-lb will rediscover automatically"
    )
    // Taken before the dispatch, so escalation measures time from when the grace period expired.
    val reconnectStartedAt = System.currentTimeMillis()
    // Show reconnecting banner
    dispatchVpnEvent(
        VpnEvent.GracePeriodExpired,
        context = "grace_period_expired",
        source = "grace_period_watchdog",
        generation = connectionGeneration
    )
    startReconnectPhaseEscalation(reconnectStartedAt)
    // Watchdog: if still reconnecting after 5s, enter recovery mode
    singboxReconnectWatchdog?.cancel()
    singboxReconnectWatchdog = scope.launch {
        delay(5000L)
        // Re-checked after the delay because the user may disconnect within those 5 s.
        if (!connectionCancelled && Settings.vpnIntendedOn) {
            val watchdogState = _vpnState.value
            // Skipped if recovery is already waiting, so recovery mode is not started twice.
            if (watchdogState is VpnState.Reconnecting && !networkRecovery.awaitingRecovery) {
                SentryLogcatAdapter.w(TAG, "[WATCHDOG] sing-box internal reconnect timed out after 5s — entering recovery mode")
                connectionLogger.warning(null, "Internal reconnect timeout — starting recovery")
                trackStateMachine(VpnEvent.WatchdogExpired)
                startNetworkRecoveryMode()
            }
        }
    }
}
