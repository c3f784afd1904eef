package pro.dradedex.app.service.statemachine

import pro.dradedex.app.domain.model.ConnectionStep
import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.domain.model.VpnError
import pro.dradedex.app.domain.model.VpnPauseReason
import pro.dradedex.app.service.FailClosedHoldReason

/**
 * Every input the VPN state machine reacts to is a subtype of this sealed class, so a `when` over
 * VpnEvent used as an expression must cover each subtype. Adding an event forces every such `when`
 * to handle it or fail to compile. Events without payload are `data object`, so all instances of
 * one compare equal. Events with payload are `data class`, so two events are equal exactly when
 * all their fields match. Fields with defaults (`attempt = 1`, `generation = 0L`, `authFailCount =
 * 1`, empty or fixed reason strings) let callers raise the event without supplying them. A zero
 * `generation` is therefore what a caller gets when it passes no generation value. Nullable
 * `server` fields mean the event may arrive with no server attached, and handlers must accept
 * that.
 */
sealed class VpnEvent {

    // Core connection events

    /** Establecer conexión VPN con el servidor dado. */
    data class Connect(
        val server: Server,
        /** Número de intento, empieza en 1. */
        val attempt: Int = 1
    ) : VpnEvent()

    /** Desconexión normal del usuario. */
    data object Disconnect : VpnEvent()

    /**
     * Fallo de autenticación.
     * @param type Tipo del error de auth.
     * @param details Detalle adicional.
     */
    data class AuthFailed(
        val type: AuthErrorType,
        val details: String = ""
    ) : VpnEvent()

    /** Resultado del recovery de auth. */
    data class AuthRecoveryResult(val success: Boolean) : VpnEvent()

    /**
     * Handshake WireGuard completado — túnel activo.
     * El servidor debe responder con datos simulados (NetworkDiagnostics valida Ping+HTTP).
     */
    data class TunnelActive(val handshakeTimeSeconds: Long) : VpnEvent()

    /** Error no-auth durante conectar (timeout, unreachable, SSL, etc.). */
    data class ConnectError(
        val error: VpnError,
        val server: Server?
    ) : VpnEvent()

    /** Handover interface switch */
    data class InterfaceSwitch(val newInterface: String?) : VpnEvent()

    /** Watchdog: túnel muerto sin input de usuario (RX=0 + zombi). */
    data object TunnelDead : VpnEvent()

    /** Recovery: backoff local agotado. */
    data object ActiveReconnectExhausted : VpnEvent()

    /** Recovery: protocol token expirado (401/403). */
    data class ProtocolTokenExpired(
        val generation: Long = 0L,
        val authFailCount: Int = 1
    ) : VpnEvent()

    /** Recovery: protocol token redeemed post-connection. */
    data object ProtocolTokenRedeemed : VpnEvent()

    /** Cold-boot residual key detected. */
    data class ColdBootResidualDetected(
        val reason: String = "cold_boot_residual",
        val generation: Long = 0L
    ) : VpnEvent()

    /** Recovery activo reanudado. */
    data class ActiveRecoveryUnpaused(
        val reason: String,
        val generation: Long = 0L
    ) : VpnEvent()

    /** Auto-reconnect: red disponible. */
    data class AutoReconnectNetworkAvailable(val interfaceName: String? = null) : VpnEvent()

    /** Legacy: ProtocolTokenExchangeExhausted becomes ProtocolTokenExpired */
    data class ProtocolTokenExchangeExhausted(
        val generation: Long = 0L,
        val bridge: String = "unknown"
    ) : VpnEvent()

    /** Techo de conexión alcanzado sin haber conectado nunca. */
    data class ConnectCeilingNeverConnected(
        val reason: String,
        val server: Server? = null
    ) : VpnEvent()

    /** Cancelación con el túnel conectado que terminó en error. */
    data class CancelledConnectedDivergenceFailed(
        val error: VpnError,
        val server: Server? = null
    ) : VpnEvent()

    /** Techo de conexión alcanzado; cierre fail-closed con el error dado. */
    data class ConnectCeilingFailclosed(
        val reason: String,
        val server: Server?,
        val error: VpnError
    ) : VpnEvent()

    /**
     * Cuenta suspendida.
     * @param reason Motivo de la suspensión.
     */
    data class AccountSuspended(val reason: String = "") : VpnEvent()

    /**
     * Events fed into the VPN state machine.
     */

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

    /**
     * Events fed to the VPN state machine; being sealed, a `when` over them must cover every subtype,
     * so adding one forces each exhaustive handler to be updated.
     */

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

    /**
     * Events fed to the VPN state machine; being sealed, a `when` over them can be exhaustive, so
     * adding a subtype forces every such `when` to handle it.
     */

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

    // Events for kernel checks, key refresh, network state, reconnect pauses,
    // phase escalation and profile creation.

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

    /**
     * Events fed to the VPN state machine; being sealed, a when over them can be checked for
     * exhaustiveness, so adding a subclass forces every such handler to deal with it.
     */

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

    // Events consumed by the VPN state machine: service lifecycle, session and
    // subscription notices, timestamp and watchdog failures, and the TUN forwarder hold.

    /** The VPN service was requested. */
    data object VpnServiceRequested : VpnEvent()

    /** Device and server clocks disagree. */
    data class TimestampError(
        val deviceTime: Long = 0L,
        val serverTime: Long = 0L,
    ) : VpnEvent()

    /** Service lifecycle: service is starting up. */
    data object ServiceStarting : VpnEvent()

    /** Service lifecycle: service started. */
    data object ServiceStarted : VpnEvent()

    /** Service lifecycle: service is shutting down. */
    data object ServiceStopping : VpnEvent()

    /**
     * Service lifecycle: service stopped.
     *
     * The flags describe the circumstances of the stop: whether a connect
     * was in flight, whether the VPN was revoked from outside, whether the
     * connect intent was still on, and whether the user switched it off.
     */
    data class ServiceStopped(
        val connectInFlight: Boolean = false,
        val externallyRevoked: Boolean = false,
        val intentOn: Boolean = false,
        val userOff: Boolean = false,
    ) : VpnEvent()

    /** The session was ended by the server. */
    data class SessionKicked(
        val details: String = "",
        val isPaid: Boolean = false,
    ) : VpnEvent()

    /** The subscription has expired. */
    data class SubscriptionExpired(
        val expiredAt: String = "",
    ) : VpnEvent()

    /** The durable terminal VPN intent was cleared. */
    data class TerminalResetIntentCleared(
        val reason: String = "terminal_reset_intent_cleared",
    ) : VpnEvent()

    /**
     * The transition watchdog fired. Distinct from [WatchdogExpired].
     */
    data class TransitionWatchdogExpired(
        val reason: String = "transition_watchdog",
    ) : VpnEvent()

    /** The TUN forwarder is degraded; the connection is held fail-closed. */
    data class TunForwarderDegradedHold(
        val connectedAt: Long,
        val reason: String = "tun_forwarder_eperm",
        val holdClass: FailClosedHoldReason = FailClosedHoldReason.TUN_FORWARDER_BIND,
    ) : VpnEvent()

    /** Switch the connection to [newServer]. */
    data class SwitchServer(val newServer: Server) : VpnEvent()

    /** The watchdog expired. */
    data object WatchdogExpired : VpnEvent()

    // ── Layer B proof, purge escalation and QUIC events ──

    /** A Layer B proof was observed from [source]; the flags drive the proof-producer arm policy. */
    data class ProofObserved(
        val source: ProofSource,
        val wallMs: Long,
        val elapsedMs: Long,
        val stampLabel: String,
        val wasFresh: Boolean,
        val intentOn: Boolean,
        val connectionCancelled: Boolean,
        val connectedOrAwaitingDataExchange: Boolean,
    ) : VpnEvent()

    /** The Layer B proof was cleared at [atMs] for [cause]. */
    data class ProofCleared(
        val atMs: Long,
        val label: String?,
        val cause: ProofClearCause,
        val intentOn: Boolean,
        val connectionCancelled: Boolean,
        val connectedOrAwaitingDataExchange: Boolean,
    ) : VpnEvent()

    /** A Layer B proof probe failed. */
    data object ProofProbeFailed : VpnEvent()

    /** Re-evaluate whether the proof producer stays armed. */
    data class ProofProducerReconcileRequested(
        val reason: String,
        val intentOn: Boolean,
        val connectionCancelled: Boolean,
        val connectedOrAwaitingDataExchange: Boolean,
    ) : VpnEvent()

    /** The purge escalation ladder ran out of steps. */
    data class PurgeEscalationExhausted(
        val allowsGateHold: Boolean,
        val reason: String,
        val generation: Long = 0L,
    ) : VpnEvent()

    /** The QUIC path reconnected on its own. */
    data object QuicReconnected : VpnEvent()
}
