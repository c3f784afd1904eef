package pro.dradedex.app.service

/** Runs the host's network cleanup for the escalated kernel purge step. */
internal suspend fun escalatedCleanup(host: PurgeCoordinator.BoundedPurgeHost) = boundedResultCleanup(host)
