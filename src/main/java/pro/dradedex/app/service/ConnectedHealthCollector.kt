package pro.dradedex.app.service

import android.util.Log
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import pro.dradedex.app.domain.model.VpnState

/**
 * Acts only on edges into and out of Connected, tracked through the shared wasConnected flag.
 */
internal class ConnectedHealthCollector(private val wasConnected: Ref.BooleanRef, private val manager: VpnConnectionManager) : FlowCollector<VpnState> {
    override suspend fun emit(state: VpnState) = with(manager) {
        val isConnected = state is VpnState.Connected
        if (isConnected && !wasConnected.element) {
            // Record the moment of entering Connected, then start the
            // connected health watchdog.
            _lastConnectedTransitionAtMs.value = System.currentTimeMillis()
            startConnectedHealthWatchdog()
        } else if (!isConnected && wasConnected.element) {
            // During an internal reconnect leaving Connected must not
            // cancel the watchdog; the policy decides.
            val shouldCancelWatchdog =
                ConnectedHealthWatchdogCancelPolicy.shouldCancelOnLeaveConnected(
                    internalReconnectInProgress = internalReconnectInProgress,
                )
            // When cancel is skipped the watchdog keeps running across the reconnect and is not
            // restarted on re-entry.
            if (shouldCancelWatchdog) {
                cancelConnectedHealthWatchdog()
            } else {
                Log.i("DradeDex.VpnConnMgr", "[H1] skip_cancel_connected_health_during_internal_reconnect")
            }
        }
        wasConnected.element = isConnected
    }
}
