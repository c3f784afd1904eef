package pro.dradedex.app.service.statemachine

import pro.dradedex.app.domain.model.ConnectionStep
import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.domain.model.VpnError

/**
 * Events fed into the VPN state machine.
 */
sealed class VpnEvent {

    /** The connect start intent was cleared. */
    data class ConnectStartIntentCleared(
        val reason: String,
    ) : VpnEvent()

    /** Terminal connect failure that aborted the attempt. */
    data class ConnectFailureAborted(
        val reason: String = "connect_failure_aborted",
    ) : VpnEvent()

    /** The kernel gate refused the connection fail-closed with the given [VpnError]. */
    data class ConnectKernelGateFailclosed(
        val error: VpnError,
        val server: Server? = null,
    ) : VpnEvent()

    /** Progress of a running connect attempt. */
    data class ConnectProgressUpdated(
        val step: ConnectionStep,
        val attemptNumber: Int? = null,
        val message: String? = null,
    ) : VpnEvent()

    /** The session ceiling watchdog expired while connecting. */
    data class ConnectSessionCeilingExpired(
        val server: Server?,
        val reason: String = "connect/session_ceiling_watchdog",
    ) : VpnEvent()

    /**
     * An orphaned TUN left the connect attempt stuck; [orphanFootprintLive] tells whether
     * the orphan footprint was still live.
     */
    data class ConnectingOrphanTunStuck(
        val reason: String,
        val orphanFootprintLive: Boolean = false,
    ) : VpnEvent()

    /** Generic connection/data-plane lost. */
    data class DataPlaneLost(
        val reason: String,
        val generation: Long = 0L,
        val userMessage: String = "",
    ) : VpnEvent()

    /** An attempt to heal the data plane. */
    data class DataPlaneHealAttempt(
        val reason: String = "runtime_data_plane_heal",
        val generation: Long = 0L,
    ) : VpnEvent()

    /** Credentials were fetched. */
    data object CredentialsFetched : VpnEvent()

    /** Data exchange over the tunnel was confirmed. */
    data object DataExchangeConfirmed : VpnEvent()
}
