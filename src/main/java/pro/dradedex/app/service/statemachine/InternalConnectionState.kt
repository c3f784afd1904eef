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
                connectedAt = connectedAt, isSwitching = true,
            ) else {
                // A fresh connection exposes the granular step, the internal attempt counter and
                // any progress message; the target host and country are always taken from the
                // server itself.
                VpnState.Connecting(
                    progress = pro.dradedex.app.domain.model.ConnectionProgress(
                        step = step, server = server,
                        serverIp = server.host, geoCode = server.countryCode,
                        attemptNumber = attempt, message = progressMessage,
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
                connectedAt = connectedAt, isSwitching = true,
            ) else {
                // The step is fixed to ESTABLISHING_TUNNEL here, since this state carries no step
                // of its own; progressMessage is the one preserved from Preparing, so the text
                // shown does not reset when the phase changes.
                VpnState.Connecting(
                    progress = pro.dradedex.app.domain.model.ConnectionProgress(
                        step = ConnectionStep.ESTABLISHING_TUNNEL,
                        server = server, serverIp = server.host, geoCode = server.countryCode,
                        attemptNumber = attempt, message = progressMessage,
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
                connectedAt = connectedAt, isSwitching = true,
            ) else {
                // The step stays ESTABLISHING_TUNNEL until data exchange is confirmed, and no
                // attempt or message is passed, so the ConnectionProgress defaults apply for those
                // fields.
                VpnState.Connecting(
                    progress = pro.dradedex.app.domain.model.ConnectionProgress(
                        step = ConnectionStep.ESTABLISHING_TUNNEL,
                        server = server, serverIp = server.host, geoCode = server.countryCode,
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
            connectedAt = connectedAt, isSwitching = true,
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

// ── Derived property accessors ───────────────────────────────────────────
// Provide field access without callers needing to know which sealed subtype
// carries which fields.

/** The generation of the current state, or null when no tunnel is running. */
val InternalConnectionState.stateGeneration: Long?
    get() = when (this) {
        is InternalConnectionState.Preparing           -> generation
        is InternalConnectionState.WaitingForDiscovery -> generation
        is InternalConnectionState.AwaitingDataExchange-> generation
        is InternalConnectionState.Connected           -> generation
        is InternalConnectionState.GracePeriod         -> generation
        is InternalConnectionState.Reconnecting        -> generation
        is InternalConnectionState.ActiveReconnect     -> generation
        is InternalConnectionState.ServerSwitching     -> generation
        is InternalConnectionState.Idle,
        is InternalConnectionState.Disconnecting,
        is InternalConnectionState.Failed -> null
    }

/**
 * The [Server] currently being connected (or previously connected), or null
 * when the engine has no server context (Idle, Disconnecting, Failed).
 */
val InternalConnectionState.currentServer: Server?
    get() = when (this) {
        is InternalConnectionState.Preparing            -> server
        is InternalConnectionState.WaitingForDiscovery  -> server
        is InternalConnectionState.AwaitingDataExchange -> server
        is InternalConnectionState.Connected            -> server
        is InternalConnectionState.GracePeriod          -> server
        is InternalConnectionState.Reconnecting         -> server
        is InternalConnectionState.ActiveReconnect      -> server
        is InternalConnectionState.ServerSwitching      -> toServer
        is InternalConnectionState.Idle,
        is InternalConnectionState.Disconnecting,
        is InternalConnectionState.Failed -> null
    }

/**
 * The `connectedAt` timestamp carried by the current state, or 0 in any
 * state that carries none.
 */
val InternalConnectionState.connectedAtOrZero: Long
    get() = when (this) {
        is InternalConnectionState.Connected            -> connectedAt
        is InternalConnectionState.GracePeriod          -> connectedAt
        is InternalConnectionState.Reconnecting         -> connectedAt
        is InternalConnectionState.ActiveReconnect      -> connectedAt
        is InternalConnectionState.ServerSwitching      -> connectedAt
        is InternalConnectionState.Preparing            -> connectedAt
        is InternalConnectionState.WaitingForDiscovery  -> connectedAt
        is InternalConnectionState.AwaitingDataExchange -> connectedAt
        else                                            -> 0L
    }

/**
 * True once the discovery phase has started: the [InternalConnectionState.WaitingForDiscovery]
 * flag, or always true from [InternalConnectionState.AwaitingDataExchange] onwards.
 */
val InternalConnectionState.discoveryPhaseStarted: Boolean
    get() = when (this) {
        is InternalConnectionState.WaitingForDiscovery  -> phaseStarted
        is InternalConnectionState.AwaitingDataExchange -> true
        is InternalConnectionState.Connected            -> true
        is InternalConnectionState.GracePeriod          -> true
        is InternalConnectionState.Reconnecting         -> true
        is InternalConnectionState.ActiveReconnect      -> true
        else                                            -> false
    }

/**
 * True when a discovery event was confirmed ([InternalConnectionState.AwaitingDataExchange] onwards).
 */
val InternalConnectionState.discoverySucceeded: Boolean
    get() = when (this) {
        is InternalConnectionState.AwaitingDataExchange  -> true
        is InternalConnectionState.Connected             -> true
        is InternalConnectionState.GracePeriod            -> true
        is InternalConnectionState.Reconnecting           -> true
        is InternalConnectionState.ActiveReconnect        -> true
        else                                             -> false
    }

/** True when the session is in [InternalConnectionState.Failed]. */
val InternalConnectionState.discoveryFailed: Boolean
    get() = when (this) {
        is InternalConnectionState.Failed -> true
        else                              -> false
    }

/**
 * True once data exchange has been confirmed ([InternalConnectionState.Connected]
 * and the grace/reconnect states that follow it).
 */
val InternalConnectionState.dataExchangeConfirmed: Boolean
    get() = when (this) {
        is InternalConnectionState.Connected           -> true
        is InternalConnectionState.GracePeriod          -> true
        is InternalConnectionState.Reconnecting         -> true
        is InternalConnectionState.ActiveReconnect      -> true
        else                                            -> false
    }

/** True when protocol-key re-fetch has already been attempted in this phase. */
val InternalConnectionState.keyRefreshAttempted: Boolean
    get() = when (this) {
        is InternalConnectionState.WaitingForDiscovery  -> keyRefreshAttempted
        else -> false
    }

/** True when auth-desync recovery has already been attempted in this phase. */
val InternalConnectionState.authRecoveryAttempted: Boolean
    get() = when (this) {
        is InternalConnectionState.WaitingForDiscovery  -> authRecoveryAttempted
        else -> false
    }

/** True while in [InternalConnectionState.ActiveReconnect]. */
val InternalConnectionState.activeReconnectInFlight: Boolean
    get() = when (this) {
        is InternalConnectionState.ActiveReconnect -> true
        else -> false
    }

/** True when a server-switch is in progress. */
val InternalConnectionState.switchInProgress: Boolean
    get() = when (this) {
        is InternalConnectionState.ServerSwitching -> true
        else -> false
    }

/** True when the current connect opening is a geo switch. */
val InternalConnectionState.isGeoSwitch: Boolean
    get() = when (this) {
        is InternalConnectionState.Preparing            -> isGeoSwitch
        is InternalConnectionState.WaitingForDiscovery  -> isGeoSwitch
        is InternalConnectionState.AwaitingDataExchange -> isGeoSwitch
        else                                            -> false
    }

/** Failover attempt count carried by [InternalConnectionState.Connected], or 0 in any other state. */
val InternalConnectionState.failoverAttemptCount: Int
    get() = when (this) {
        is InternalConnectionState.Connected -> failoverAttempts
        else -> 0
    }

/**
 * Display-reason text for a [ReconnectPhase]; [noNetwork] takes precedence
 * over the phase.
 */
internal fun ReconnectPhase.displayReason(noNetwork: Boolean): String = when {
    // The when branches are checked in order, so a lost network overrides every phase, including
    // UNREACHABLE.
    noNetwork                                 -> "Network unavailable"
    // ACTIVE shares its text with the fallback branch; any phase not named here, such as a new
    // enum value, also shows "Reconnecting...".
    this == ReconnectPhase.ACTIVE             -> "Reconnecting..."
    // Only UNSTABLE and UNREACHABLE get text of their own, matching the two targets that can
    // promote into ActiveReconnect.
    this == ReconnectPhase.UNSTABLE             -> "Connection unstable"
    // This is the only message that points the user at another server, so it is kept for the phase
    // where the current one cannot be reached.
    this == ReconnectPhase.UNREACHABLE       -> "Server unreachable — try another server"
    else                                      -> "Reconnecting..."
}
