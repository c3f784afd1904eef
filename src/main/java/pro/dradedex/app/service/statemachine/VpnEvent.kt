package pro.dradedex.app.service.statemachine

import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.domain.model.VpnError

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

}
