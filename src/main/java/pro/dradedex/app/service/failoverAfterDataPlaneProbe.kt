package pro.dradedex.app.service

import pro.dradedex.app.domain.model.VpnError

/**
 * Data plane probe failure → try server failover; stop the service if no failover succeeded.
 */
internal suspend fun VpnConnectionManager.failoverAfterDataPlaneProbe(
    recoveryReason: String,
    probeFailureError: VpnError.DiscoveryFailed
) {
    // The first argument is the failover reason and the last is the trigger tag, here taken from
    // the caller for the reason and fixed for the trigger.
    val recovered = attemptServerFailover(
        recoveryReason,
        probeFailureError,
        "DATA_PLANE_PROBE"
    )
    // A stop happens only when failover reports false.
    if (!recovered) {
        stopServiceAndNotify(probeFailureError, "DATA_PLANE_PROBE")
    }
}
