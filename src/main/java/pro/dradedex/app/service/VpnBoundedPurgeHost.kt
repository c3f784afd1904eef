package pro.dradedex.app.service

/** Bridges PurgeCoordinator.BoundedPurgeHost back to VpnConnectionManager state. */
internal class VpnBoundedPurgeHost(private val connectionManager: VpnConnectionManager) :
    PurgeCoordinator.BoundedPurgeHost {

    override fun isKernelQuiescenceActive(): Boolean =
        connectionManager.isKernelQuiescenceActive()

    override fun shouldBypassQuiescenceForPurge(reason: String): Boolean =
        connectionManager.shouldBypassQuiescenceForPurge(reason)

    override fun trySuppressStickyBoundedEscalate(reason: String, snapshot: TunOwnershipSnapshot): Boolean {
        // Suppress the escalation when sticky kernel purge failures for this
        // generation have already reached the limit; record the failure instead.
        val curGen = connectionManager.stickyKernelPurgeFailGen
        // The count only applies to the generation it was recorded for; a snapshot from another
        // generation is never suppressed. Two failures in the same generation are enough to
        // suppress.
        if (curGen == snapshot.generation && connectionManager.stickyKernelPurgeFailCount >= 2) {
            // Suppressing still counts as a failure, so the record stays accurate even when no
            // escalation is made.
            connectionManager.recordStickyKernelPurgeFailure("bounded_escalate_suppressed/$reason", snapshot)
            return true
        }
        return false
    }

    override suspend fun noteBoundedPurgeOutcome(reason: String, result: PurgeCoordinator.PurgeResult) =
        connectionManager.noteBoundedPurgeOutcome(reason, result)

    /**
     * The default teardown network cleanup is used here, with no purge-specific steps added.
     */
    override suspend fun networkCleanup() = connectionManager.defaultTeardownNetworkCleanup()
}
