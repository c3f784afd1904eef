/*
 * Waits for teardown for at most waitBoundMs, returning Unit if it finished and null on timeout.
 */
package pro.dradedex.app.service

import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun joinTeardownWithin(
    waitBoundMs: Long,
    teardownJob: Job,
) = withTimeoutOrNull(waitBoundMs) { awaitTeardownJob(teardownJob) }
