package pro.dradedex.app.service

import kotlinx.coroutines.CompletableDeferred

/** Suspends until [signal] completes ([CompletableDeferred] holds `Unit`). */
internal suspend fun awaitSwitchServerSignal(signal: CompletableDeferred<Unit>) {
    // Suspends indefinitely if the signal is never completed; cancellation of the caller ends the
    // wait.
    signal.await()
}
