package pro.dradedex.app.service.statemachine

import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.domain.model.VpnError
import pro.dradedex.app.domain.model.VpnPauseReason

// Events for kernel checks, key refresh, network state, reconnect pauses,
// phase escalation and profile creation.
sealed class VpnEvent {

    /**
     * Generation defaults to 0 when the sender gives no value.
     */
    data class KernelResidualDetected(
        val reason: String,
        val generation: Long = 0L,
    ) : VpnEvent()

    data class KernelCleanVerified(
        val reason: String,
        val generation: Long = 0L,
    ) : VpnEvent()

    /**
     * Carries its own start time and hold limit, so how long the fail-closed hold lasts can be
     * computed from the event itself.
     */
    data class MidRestartFailClosedHold(
        val armedAtMs: Long,
        val maxHoldMs: Long,
        val reason: String = "mid_restart_hold_fail_closed",
    ) : VpnEvent()

    data class KeyRefreshResult(val success: Boolean) : VpnEvent()

    /**
     * The interface name is optional and may be null.
     */
    data class NetworkRestored(
        val interfaceName: String? = null,
    ) : VpnEvent()

    data object NetworkLost : VpnEvent()

    data class PhaseEscalation(
        val newPhase: ReconnectPhaseTarget,
    ) : VpnEvent()

    /**
     * Defaults let a pause be reported with only reason and noNetwork; the generation then stays 0
     * and no server is attached.
     */
    data class PausedReconnectEntered(
        val reason: String,
        val noNetwork: Boolean,
        val generation: Long = 0,
        val server: Server? = null,
        val connectedAt: Long = 0L,
        val pauseReason: VpnPauseReason = VpnPauseReason.UNKNOWN,
    ) : VpnEvent()

    data class NetBlockedFailclosed(
        val error: VpnError,
        val server: Server? = null,
    ) : VpnEvent()

    data object ProfileCreated : VpnEvent()
}
