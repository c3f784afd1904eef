package pro.dradedex.app.service

/** Runs the host's network cleanup for the bounded kernel purge result. */
internal suspend fun boundedResultCleanup(host: PurgeCoordinator.BoundedPurgeHost) {
    // The escalated and ladder cleanups both delegate here, so all three share one cleanup.
    host.networkCleanup()
}
