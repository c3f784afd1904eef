/*
 * Suspends until the given teardown job completes, with no time bound.
 */
package pro.dradedex.app.service

import kotlinx.coroutines.Job

internal suspend fun awaitTeardownJob(teardownJob: Job) {
    teardownJob.join()
}
