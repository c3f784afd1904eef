package pro.dradedex.app.service

import pro.dradedex.app.domain.model.VpnError

/**
 * After repeated disconnect/discover cycles — try server failover; stop the service if it fails.
 */
internal suspend fun VpnConnectionManager.failoverAfterReconnectLoop(error: VpnError.ConnectionUnstable) {
    // The reason and the trigger share the same "RECONNECT_LOOP" tag.
    val recovered = attemptServerFailover(
        "RECONNECT_LOOP",
        error,
        "RECONNECT_LOOP"
    )
    // When failover fails, the reconnect-loop error is the one passed on to the stop.
    if (!recovered) {
        stopServiceAndNotify(error, "RECONNECT_LOOP")
    }
}
