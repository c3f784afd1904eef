/*
 * Reacts only to real changes in the VPN state stream. It adds a breadcrumb when the coarse state
 * class changes, or when a Reconnecting state flips its paused, switching or no-network flag, and
 * it cancels the pause stale re-arm watchdog once a paused reconnect ends.
 */
package pro.dradedex.app.service

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import pro.dradedex.app.domain.model.VpnState

internal class StateChangeCollector(
    private val previousState: Ref.ObjectRef<VpnState>,
    private val manager: VpnConnectionManager,
) : FlowCollector<VpnState> {
    override suspend fun emit(state: VpnState): Unit = with(manager) {
        val previous = previousState.element
        // An equal repeat returns here, so the stored previous state is left as it was.
        if (state == previous) return

        val fromClass = VpnStateTransitions.classify(previous)
        val toClass = VpnStateTransitions.classify(state)
        val pauseSignalsChanged =
            state is VpnState.Reconnecting &&
                previous is VpnState.Reconnecting &&
                (
                    state.isPaused != previous.isPaused ||
                        state.isSwitching != previous.isSwitching ||
                        state.noNetwork != previous.noNetwork
                    )
        if (fromClass != toClass || pauseSignalsChanged) {
            VpnStateTransitions.addStateTransitionBreadcrumb(previous, state, "observer", mapOf("network" to currentNetworkClassForBreadcrumb()))
        }
        // Reconnecting(paused) followed by Connected or by an unpaused Reconnecting cancels the
        // watchdog; paused followed by paused does not.
        if (previous is VpnState.Reconnecting && previous.isPaused &&
            (state !is VpnState.Reconnecting || !state.isPaused)
        ) {
            cancelPauseStaleRearmWatchdog("left_paused/$toClass")
        }
        previousState.element = state
    }
}
