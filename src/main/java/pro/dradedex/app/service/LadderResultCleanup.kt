package pro.dradedex.app.service

/** Runs the host's network cleanup for the kernel purge ladder result. */
internal suspend fun ladderResultCleanup(host: PurgeCoordinator.BoundedPurgeHost) = boundedResultCleanup(host)
