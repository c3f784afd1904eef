package pro.dradedex.app.service.statemachine

import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.service.FailClosedHoldReason

// Events consumed by the VPN state machine: service lifecycle, session and
// subscription notices, timestamp and watchdog failures, and the TUN forwarder hold.

sealed class VpnEvent {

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
}
