/*
 * On every emitted VPN state, builds flags from it and lets LibboxStuckWatchdogPolicy decide
 * whether the libbox stuck watchdog should start or be cancelled.
 */
package pro.dradedex.app.service

import kotlinx.coroutines.flow.FlowCollector
import pro.dradedex.app.domain.model.VpnState

// Starts or cancels the libbox stuck watchdog as decided by [LibboxStuckWatchdogPolicy].
internal class StuckWatchdogPolicyCollector(private val manager: VpnConnectionManager) : FlowCollector<VpnState> {
    override suspend fun emit(state: VpnState) = with(manager) {
        val isConnecting = state is VpnState.Connecting
        val isReconnecting = state is VpnState.Reconnecting
        // The paused, no-network and switching flags can be true only for Reconnecting; Connecting
        // and every other state pass false for all three.
        val isPaused = state is VpnState.Reconnecting && state.isPaused
        val isNoNetwork = state is VpnState.Reconnecting && state.noNetwork
        val isSwitching = state is VpnState.Reconnecting && state.isSwitching
        if (LibboxStuckWatchdogPolicy.shouldMonitor(
                isConnecting = isConnecting,
                isReconnecting = isReconnecting,
                reconnectingPaused = isPaused,
                reconnectingNoNetwork = isNoNetwork,
                reconnectingSwitching = isSwitching,
            )
        ) {
            // Start is called on every emission the policy monitors, not only on the first one, so
            // repeated states call it again.
            startLibboxStuckWatchdog()
        } else {
            cancelLibboxStuckWatchdog()
        }
    }
}
