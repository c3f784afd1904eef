package pro.dradedex.app.service.statemachine

import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.domain.model.VpnError

/**
 * Events fed to the VPN state machine; being sealed, a when over them can be checked for
 * exhaustiveness, so adding a subclass forces every such handler to deal with it.
 */
sealed class VpnEvent {
    data class ServiceAlert(
        val type: Int,
        val message: String,
        val intentOn: Boolean = false,
        val userOff: Boolean = false,
        val intentClearing: Boolean = false
    ) : VpnEvent()

    data class QuotaExceeded(
        val usedGb: Float = 0f,
        val limitGb: Float = 0f
    ) : VpnEvent()

    /**
     * server stays null when no target server is known.
     */
    data class QuotaExceededPreflight(
        val error: VpnError,
        val server: Server? = null
    ) : VpnEvent()

    data class ReconnectLoopDetected(
        val count: Int,
        val windowMs: Long
    ) : VpnEvent()

    data object RecoveryTimeout : VpnEvent()

    /**
     * Defaults let callers omit attempt and reason; attempt starts at 1, not 0.
     */
    data class RecoveryTimeoutPaused(
        val server: Server?,
        val connectedAt: Long,
        val attempt: Int = 1,
        val reason: String = "Waiting for network..."
    ) : VpnEvent()

    data class RuntimeDataPlaneRecovered(
        val server: Server?,
        val connectedAt: Long,
        val reason: String = "runtime_dp_recovered"
    ) : VpnEvent()

    /**
     * generation defaults to 0 when the sender gives none.
     */
    data class RuntimeReconnectRestart(
        val reason: String,
        val generation: Long = 0L
    ) : VpnEvent()

    data class RefreshSessionExpired(
        val reason: String = "refresh_session_expired"
    ) : VpnEvent()

    data class RefreshReconnectNoServer(
        val reason: String = "refresh_no_server"
    ) : VpnEvent()

}
