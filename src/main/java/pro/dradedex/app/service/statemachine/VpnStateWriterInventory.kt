package pro.dradedex.app.service.statemachine

/**
 * Legacy [VpnServiceState] writer sites yet to migrate to [VpnServiceStateMachine.transition],
 * grouped by [VpnStateWriterCluster]. Each entry is a line number in the service source.
 */
internal object VpnStateWriterInventory {

    /** Network-recovery cluster; no unmigrated writer lines remain. */
    val networkRecovery: IntArray = intArrayOf()

    /** Reconnect-escalation cluster; no unmigrated writer lines remain. */
    val reconnectEscalation: IntArray = intArrayOf()

    /** Connect / reconnect assignments to migrate to [VpnStateWriterCluster.ConnectPath]. */
    val connectPath: IntArray = intArrayOf(7257, 7414, 7768, 8085, 8492, 8648)

    /** Disconnect / watchdog assignments to migrate to [VpnStateWriterCluster.DisconnectPath]. */
    val disconnectPath: IntArray = intArrayOf()

    /** Pause / resume / destroy assignments to migrate to [VpnStateWriterCluster.TeardownPause]. */
    val teardownPause: IntArray = intArrayOf()

    /** Count of all referenced lines across every cluster. */
    fun totalUnmigratedLines(): Int =
        networkRecovery.size +
            reconnectEscalation.size +
            connectPath.size +
            disconnectPath.size +
            teardownPause.size

    /** Lines that still await migration for [cluster]. */
    fun linesFor(cluster: VpnStateWriterCluster): IntArray =
        when (cluster) {
            // Finished clusters return their empty arrays, so a caller gets an empty result rather
            // than an error once a cluster is done.
            VpnStateWriterCluster.NetworkRecovery -> networkRecovery
            VpnStateWriterCluster.ReconnectEscalation -> reconnectEscalation
            // Only this cluster still holds entries, so it is the only one where
            // totalUnmigratedLines is above zero; it currently counts 6.
            VpnStateWriterCluster.ConnectPath -> connectPath
            VpnStateWriterCluster.DisconnectPath -> disconnectPath
            VpnStateWriterCluster.TeardownPause -> teardownPause
            else -> intArrayOf()
        }
}
