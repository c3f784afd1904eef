/*
 * Suspends the caller until the shared signal is completed, returning nothing.
 */
package pro.dradedex.app.service

import kotlinx.coroutines.CompletableDeferred

private class StoppedSignalAwaiter(
    private val signal: CompletableDeferred<Unit>,
) {
    suspend operator fun invoke() {
        signal.await()
    }
}
