package pro.dradedex.app.service.statemachine

import pro.dradedex.app.domain.model.ReconnectPhase
import pro.dradedex.app.domain.model.Server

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
