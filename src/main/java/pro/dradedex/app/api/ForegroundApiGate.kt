package pro.dradedex.app.api

import android.util.Log
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Serialises foreground API operations behind a single process-wide mutex so they cannot
 * interleave.
 */
object ForegroundApiGate {
    private const val TAG = "DradeDex.ApiGate"
    private val mutex = Mutex()

    /**
     * The mutex is not reentrant, so calling this again from inside block on the same gate
     * suspends forever.
     */
    suspend fun <T> withExclusiveAccess(tag: String, block: suspend () -> T): T {
        mutex.withLock {
            Log.d(TAG, "enter $tag")
            try {
                return block()
            } finally {
                // Runs whether block returns or throws, so every enter log has a matching exit.
                Log.d(TAG, "exit $tag")
            }
        }
    }
}
