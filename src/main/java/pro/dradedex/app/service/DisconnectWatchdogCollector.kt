package pro.dradedex.app.service

import kotlinx.coroutines.flow.FlowCollector
import pro.dradedex.app.domain.model.VpnState

/**
 * Every emission re-evaluates, so each Disconnecting emission calls start again rather than only
 * the first.
 */
internal class DisconnectWatchdogCollector(private val manager: VpnConnectionManager) : FlowCollector<VpnState> {
    override suspend fun emit(state: VpnState) = with(manager) {
        // Arm the transition watchdog while Disconnecting; any other
        // state cancels it.
        if (state is VpnState.Disconnecting) {
            startTransitionWatchdog("Disconnecting")
        } else {
            cancelTransitionWatchdog()
        }
    }
}
