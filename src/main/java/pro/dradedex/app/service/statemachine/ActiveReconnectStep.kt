package pro.dradedex.app.service.statemachine

/**
 * Steps in the active reconnection ladder, in escalation order.
 */
enum class ActiveReconnectStep {
    /** Notify core of network change. */
    NOTIFY_NETWORK,

    /** Wait for QUIC to recover. */
    WAITING_QUIC,

    /** Fast core restart. */
    FAST_RESTART,

    /** Full stop/start cycle. */
    FULL_CYCLE,
}
