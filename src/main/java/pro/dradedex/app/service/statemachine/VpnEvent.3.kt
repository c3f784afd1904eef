package pro.dradedex.app.service.statemachine

import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.domain.model.VpnError

/**
 * Events fed to the VPN state machine; being sealed, a `when` over them must cover every subtype,
 * so adding one forces each exhaustive handler to be updated.
 */
sealed class VpnEvent {
    data object Disconnect : VpnEvent()

    data object DisconnectInstantUi : VpnEvent()

    /**
     * Defaults of zero current and a limit of one let the event be built when the counts are
     * unknown.
     */
    data class DeviceLimitExceeded(
        val current: Int = 0,
        val limit: Int = 1,
    ) : VpnEvent()

    data class DeviceBlocked(
        val deviceId: String = "",
    ) : VpnEvent()

    data object DozeEnterPreRefreshed : VpnEvent()

    data object DozeWakeRebind : VpnEvent()

    data class DiscoveryPhaseStarted(
        val message: String = "",
    ) : VpnEvent()

    data class DiscoveryBackendFound(
        val backend: String,
    ) : VpnEvent()

    /**
     * The generation lets a handler tell this success apart from the result of an older discovery
     * run.
     */
    data class DiscoverySucceeded(
        val generation: Long,
    ) : VpnEvent()

    data class DiscoveryRescuedConnected(
        val connectedAt: Long,
        val reason: String,
    ) : VpnEvent()

    data class DiscoveryFailed(
        val reason: String,
        val isNetworkError: Boolean = false,
        val wasConnected: Boolean = false,
    ) : VpnEvent()

    /**
     * A generation of zero is the default when the caller supplies none.
     */
    data class DataPlaneVerified(
        val source: String,
        val generation: Long = 0,
    ) : VpnEvent()

    data class DataPlaneProbeFailclosed(
        val error: VpnError,
        val server: Server? = null,
    ) : VpnEvent()

}
