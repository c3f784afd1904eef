/*
 * Runs timed checks after a reconnect starts and escalates the state machine to unstable, then
 * unreachable, while the VPN is still reconnecting and not paused. Each escalation is tagged with
 * the current connection generation.
 */
package pro.dradedex.app.service

import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.delay
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.service.statemachine.ReconnectPhaseTarget
import pro.dradedex.app.service.statemachine.VpnEvent

/**
 * Sleeps up to 8 s / 30 s and, if still reconnecting, dispatches [VpnEvent.PhaseEscalation].
 */
internal suspend fun VpnConnectionManager.runReconnectPhaseEscalation(reconnectStartTime: Long) {
    // Phase 2 (Unstable): >8 seconds
    val unstableTimeout = 8000L - (System.currentTimeMillis() - reconnectStartTime + 3000L)
    // Delay is 8000 minus (elapsed plus 3000), so the check lands 5 s after reconnectStartTime;
    // for example, 1000 ms elapsed gives a 4000 ms delay, and 5000 ms or more gives none.
    if (unstableTimeout > 0) delay(unstableTimeout)
    // A cancelled connection ends the watchdog before either escalation.
    if (connectionCancelled) return
    var currentState = _vpnState.value
    // A paused or non-reconnecting state skips this phase but still waits for the next one.
    if (currentState is VpnState.Reconnecting && !currentState.isPaused) {
        SentryLogcatAdapter.w("DradeDex.VpnConnMgr", "[PHASE] Connection unstable (>8s)")
        dispatchVpnEvent(
            VpnEvent.PhaseEscalation(ReconnectPhaseTarget.UNSTABLE),
            context = "phase_unstable",
            source = "phase_escalation_watchdog",
            generation = connectionGeneration,
        )
        connectionLogger.warning(null, "Connection unstable — still reconnecting")
    }

    // Phase 3 (Unreachable): >30 seconds
    val unreachableTimeout = 30000L - (System.currentTimeMillis() - reconnectStartTime + 3000L)
    // Same arithmetic, so this check lands 27 s after reconnectStartTime.
    if (unreachableTimeout > 0) delay(unreachableTimeout)
    if (connectionCancelled) return
    currentState = _vpnState.value
    if (currentState is VpnState.Reconnecting && !currentState.isPaused) {
        SentryLogcatAdapter.w("DradeDex.VpnConnMgr", "[PHASE] Server unreachable (>30s)")
        dispatchVpnEvent(
            VpnEvent.PhaseEscalation(ReconnectPhaseTarget.UNREACHABLE),
            context = "phase_unreachable",
            source = "phase_escalation_watchdog",
            generation = connectionGeneration,
        )
        connectionLogger.warning(null, "Server unreachable after 30s")
    }
}
