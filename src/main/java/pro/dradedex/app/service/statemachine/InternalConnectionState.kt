package pro.dradedex.app.service.statemachine

import pro.dradedex.app.domain.model.ConnectionProgress
import pro.dradedex.app.domain.model.ConnectionStep
import pro.dradedex.app.domain.model.ReconnectPhase
import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.domain.model.VpnError
import pro.dradedex.app.domain.model.VpnState

/**
 * Internal state machine states — more granular than the public [VpnState].
 *
 * Each state carries the data needed for that phase of the connection lifecycle.
 * Public [VpnState] is derived by [toVpnState].
 */
sealed class InternalConnectionState {

    /** No VPN activity. */
    data object Idle : InternalConnectionState()

    /** Connection is being prepared. */
    data class Preparing(
        val server: Server,
        val attempt: Int,
        val generation: Long,
        /** True when the preparation was initiated for a geo server switch. */
        val isGeoSwitch: Boolean = false,
        /** Granular connection sub-phase for progress display. */
        val step: ConnectionStep = ConnectionStep.INITIALIZING,
        val progressMessage: String? = null,
        /** Original connection timestamp, so that a geo-switch toVpnState()
         *  shows Reconnecting with connectedAt. */
        val connectedAt: Long = 0L,
    ) : InternalConnectionState()

    /** Reconnecting after the network was restored. */
    data class ActiveReconnect(
        val server: Server,
        val connectedAt: Long,
        val generation: Long,
        val step: ActiveReconnectStep,
    ) : InternalConnectionState()

    /** Waiting for the tunnel to come up. */
    data class WaitingForDiscovery(
        val server: Server,
        val attempt: Int,
        val generation: Long,
        val isGeoSwitch: Boolean = false,
        val phaseStarted: Boolean = false,
        val keyRefreshAttempted: Boolean = false,
        val authRecoveryAttempted: Boolean = false,
        val connectedAt: Long = 0L,
        /** Preserved from Preparing so it survives the ESTABLISHING_TUNNEL phase. */
        val progressMessage: String? = null,
    ) : InternalConnectionState()

    /** Tunnel is up, data exchange not yet confirmed. */
    data class AwaitingDataExchange(
        val server: Server,
        val generation: Long,
        val backendAddress: String?,
        val isGeoSwitch: Boolean = false,
        /** Used by geo-switch toVpnState(). */
        val connectedAt: Long = 0L,
    ) : InternalConnectionState()

    /** Tunnel established. */
    data class Connected(
        val server: Server,
        val connectedAt: Long,
        val generation: Long,
        val backendAddress: String?,
        val failoverAttempts: Int = 0,
    ) : InternalConnectionState()

    /**
     * Grace window after a disconnect during which the connection is still
     * reported as connected.
     */
    data class GracePeriod(
        val server: Server,
        val connectedAt: Long,
        val generation: Long,
        val backendAddress: String?,
        val disconnectedAt: Long,
    ) : InternalConnectionState()

    /** Previous connection lost, recovery in progress. */
    data class Reconnecting(
        val server: Server,
        val connectedAt: Long,
        val generation: Long,
        val phase: ReconnectPhase,
        val attempt: Int,
        val backendAddress: String?,
        val noNetwork: Boolean = false,
        val isPaused: Boolean = false,
    ) : InternalConnectionState()

    /** Server switch / failover in progress. */
    data class ServerSwitching(
        val fromServer: Server?,
        val toServer: Server,
        val generation: Long,
        val step: ServerSwitchStep,
        val connectedAt: Long = 0L,
    ) : InternalConnectionState()

    /** Graceful teardown in progress. */
    data class Disconnecting(
        val enteredAt: Long = System.currentTimeMillis(),
    ) : InternalConnectionState()

    /** No tunnel; normalized error for UI. */
    data class Failed(
        val error: VpnError,
        val server: Server?,
    ) : InternalConnectionState()

    // ── Derived helpers ─────────────────────────────────────────────────────

    /** Maps internal state to the public [VpnState] used by the UI. */
    fun toVpnState(): VpnState = when (this) {
        is Idle -> VpnState.Disconnected
        is Preparing -> {
            // A geo switch is reported as Reconnecting rather than Connecting, so the UI keeps
            // showing the existing session; connectedAt carries the original connection time, and
            // the attempt is always reported as 1 regardless of the internal attempt count.
            if (isGeoSwitch) VpnState.Reconnecting(
                server = server, attempt = 1,
                reason = "Switching server",
                connectedAt = connectedAt, isGeoSwitch = true,
            ) else {
                // A fresh connection exposes the granular step, the internal attempt counter and
                // any progress message; the target host and country are always taken from the
                // server itself.
                VpnState.Connecting(
                    progress = pro.dradedex.app.domain.model.ConnectionProgress(
                        step = step, server = server,
                        targetHost = server.host, targetCountry = server.countryCode,
                        attempt = attempt, message = progressMessage,
                    )
                )
            }
        }
        is WaitingForDiscovery -> {
            // Same geo-switch rule as Preparing: while the tunnel comes up during a switch, the
            // public state stays Reconnecting with the preserved connectedAt.
            if (isGeoSwitch) VpnState.Reconnecting(
                server = server, attempt = 1,
                reason = "Switching server",
                connectedAt = connectedAt, isGeoSwitch = true,
            ) else {
                // The step is fixed to ESTABLISHING_TUNNEL here, since this state carries no step
                // of its own; progressMessage is the one preserved from Preparing, so the text
                // shown does not reset when the phase changes.
                VpnState.Connecting(
                    progress = pro.dradedex.app.domain.model.ConnectionProgress(
                        step = ConnectionStep.ESTABLISHING_TUNNEL,
                        server = server, targetHost = server.host, targetCountry = server.countryCode,
                        attempt = attempt, message = progressMessage,
                    )
                )
            }
        }
        is AwaitingDataExchange -> {
            // Geo switches stay Reconnecting through data-exchange confirmation too, so every
            // pre-Connected phase of a switch maps to the same public state.
            if (isGeoSwitch) VpnState.Reconnecting(
                server = server, attempt = 1,
                reason = "Switching server",
                connectedAt = connectedAt, isGeoSwitch = true,
            ) else {
                // The step stays ESTABLISHING_TUNNEL until data exchange is confirmed, and no
                // attempt or message is passed, so the ConnectionProgress defaults apply for those
                // fields.
                VpnState.Connecting(
                    progress = pro.dradedex.app.domain.model.ConnectionProgress(
                        step = ConnectionStep.ESTABLISHING_TUNNEL,
                        server = server, targetHost = server.host, targetCountry = server.countryCode,
                    )
                )
            }
        }
        is Connected -> VpnState.Connected(
            connectedAt = connectedAt, server = server,
        )
        is GracePeriod -> VpnState.Connected(
            connectedAt = connectedAt, server = server,
        )
        is Reconnecting -> VpnState.Reconnecting(
            server = server, attempt = attempt,
            reason = phase.displayReason(noNetwork),
            isPaused = isPaused, connectedAt = connectedAt, noNetwork = noNetwork,
        )
        is ActiveReconnect -> VpnState.Reconnecting(
            server = server,
            reason = "Network restored, reconnecting...",
            connectedAt = connectedAt,
        )
        is ServerSwitching -> VpnState.Reconnecting(
            server = toServer, attempt = 1,
            reason = "Switching server",
            connectedAt = connectedAt, isGeoSwitch = true,
        )
        is Disconnecting -> VpnState.Disconnecting
        is Failed -> VpnState.Error(error = error, server = server)
    }

    /** True when backend log events are irrelevant (disconnect/switch in progress). */
    val suppressLogEvents: Boolean
        get() = this is Disconnecting || this is ServerSwitching

    /** True when the VPN is actively transitioning. */
    val isTransitioning: Boolean
        get() = this !is Idle && this !is Connected && this !is Failed
}
