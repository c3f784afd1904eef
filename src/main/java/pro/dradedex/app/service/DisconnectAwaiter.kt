package pro.dradedex.app.service

import kotlinx.coroutines.CompletableDeferred

/** Suspends until the disconnect signal is completed. */
private class DisconnectAwaiter(private val signal: CompletableDeferred<Unit>) {
    /**
     * Returns only after the signal completes; if it completes exceptionally, await rethrows that
     * exception.
     */
    suspend fun run() = signal.await()
}
