/*
 * Waits timeoutMs, then invokes onFire; cancellation during the delay means the callback never
 * runs.
 */
package pro.dradedex.app.service

import kotlinx.coroutines.delay

internal suspend fun delayThenFire(
    timeoutMs: Long,
    onFire: () -> Unit,
) {
    delay(timeoutMs)
    onFire()
}
