package pro.dradedex.app.service

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import pro.dradedex.app.domain.model.VpnState

// Arm on: (a) Connecting edge; (b) Reconnecting(not switching) while
// connectJob is active. Cancel on any other state. Do NOT re-arm on
// Reconnecting→Reconnecting noise — would slide the deadline forward and
// mask a true hang.
internal class ConnectingHangCollector(
    private val manager: VpnConnectionManager,
    private val wasHangTracked: Ref.BooleanRef,
) : FlowCollector<VpnState> {
    /**
     * wasHangTracked carries the previous decision so only edges start or cancel the deadline.
     */
    override suspend fun emit(state: VpnState) = with(manager) {
        val hasActiveConnectJob = connectJob?.isActive == true
        val shouldTrackConnectingHang = state is VpnState.Connecting ||
            (state is VpnState.Reconnecting && hasActiveConnectJob && !state.isSwitching)
        if (shouldTrackConnectingHang && !wasHangTracked.element) {
            startConnectingHardDeadlineWatchdog()
        } else if (!shouldTrackConnectingHang && wasHangTracked.element) {
            cancelConnectingHardDeadlineWatchdog()
        }
        // else: keep timer running, do NOT slide deadline forward
        wasHangTracked.element = shouldTrackConnectingHang
    }
}
