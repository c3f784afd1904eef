package pro.dradedex.app.service.statemachine

import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.domain.model.VpnError

/**
 * Events fed to the VPN state machine; being sealed, a `when` over them can be exhaustive, so
 * adding a subtype forces every such `when` to handle it.
 */
sealed class VpnEvent {

    /**
     * Failure while putting the fail-closed state in place.
     *
     * @param detail Description of what failed
     * @param error The error that caused the failure
     * @param server The server involved, if known
     */
    data class ErrorPathFailclosed(
        val detail: String,
        val error: VpnError,
        val server: Server? = null,
    ) : VpnEvent()

    /**
     * generation defaults to 0, so an event built without one carries 0 rather than the current
     * session's generation.
     */
    data class FailoverStarted(
        val attempt: Int,
        val maxAttempts: Int,
        val reason: String,
        val generation: Long = 0L,
    ) : VpnEvent()

    data object FastReconnectAttempt : VpnEvent()

    data object ForceDisconnect : VpnEvent()

    data object GracePeriodExpired : VpnEvent()

    /**
     * reason defaults to "Handover recovery" when the sender gives none.
     */
    data class HandoverProbeCooldown(
        val server: Server,
        val connectedAt: Long,
        val reason: String = "Handover recovery",
    ) : VpnEvent()

    data class HandoverWifiAfterCellularDegrade(
        val interfaceName: String? = null,
    ) : VpnEvent()

    data class HmacError(
        val details: String = "",
    ) : VpnEvent()

    /**
     * Hysteria2 tunnel disconnected.
     *
     * @param reason Optional short reason
     */
    data class Hysteria2Disconnected(
        val reason: String? = null,
    ) : VpnEvent()

    /**
     * Hysteria2 tunnel connected.
     *
     * @param backendAddress Current backend address, if known
     * @param generation Session generation counter
     */
    data class Hysteria2Connected(
        val backendAddress: String?,
        val generation: Long,
    ) : VpnEvent()
    /**
     * step records which cleanup step failed; allowsGateHold defaults to true, so senders must
     * pass false explicitly to rule out holding the gate.
     */
    data class KernelCleanFailed(
        val reason: String,
        val step: Int,
        val generation: Long = 0L,
        val allowsGateHold: Boolean = true,
    ) : VpnEvent()

}
