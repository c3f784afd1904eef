package pro.dradedex.app.service

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter

/**
 * Circuit breaker for DISC_FAILURE events.
 * Trips when 10 or more failures occur within a 5s window and then suppresses events for 10s.
 */
class DiscoveryCircuitBreaker {
    companion object {
        private const val TAG = "DradeDex.DiscCircuit"
    }

    /** Tracks recent DISC_FAILURE timestamps for the circuit breaker. */
    private val recentDiscFailureTimestamps = ArrayDeque<Long>()
    /**
     * Zero means closed; a positive value is the trip time in ms, so a clock reading of 0 could
     * never mark a trip.
     */
    @Volatile private var circuitBreakerTrippedAt: Long = 0L

    /**
     * Records a failure and checks whether the circuit breaker is open.
     * @param nowMs Current timestamp.
     * @return true if the failure should be dropped silently.
     */
    fun shouldDropFailure(nowMs: Long = System.currentTimeMillis()): Boolean {
        // While tripped, drop everything until the 10s cooldown expires
        if (circuitBreakerTrippedAt > 0) {
            // With a trip at t=1000, calls up to t=10999 are dropped and t=11000 re-closes.
            if (nowMs - circuitBreakerTrippedAt < 10_000) {
                return true // Silently drop — circuit breaker is open
            } else {
                Log.i(TAG, "[CIRCUIT] Circuit breaker cooldown expired, re-closing circuit")
                circuitBreakerTrippedAt = 0L
                // Clearing on re-close makes the first failure after cooldown start a fresh 5s
                // window.
                recentDiscFailureTimestamps.clear()
            }
        }

        // Track DISC_FAILURE frequency (5s window)
        recentDiscFailureTimestamps.addLast(nowMs)
        // Entries exactly 5000ms old are kept: with now=6000, a stamp at 1000 stays and 999 is
        // removed.
        while (recentDiscFailureTimestamps.isNotEmpty() && recentDiscFailureTimestamps.first() < nowMs - 5_000) {
            recentDiscFailureTimestamps.removeFirst()
        }
        // The failure that trips the breaker is itself dropped, and the window is cleared so the
        // count restarts after cooldown.
        if (recentDiscFailureTimestamps.size >= 10) {
            SentryLogcatAdapter.e(
                TAG,
                "[CIRCUIT] Circuit breaker TRIPPED! ${recentDiscFailureTimestamps.size} DISC_FAILUREs in 5s — suppressing events for 10s",
            )
            circuitBreakerTrippedAt = nowMs
            recentDiscFailureTimestamps.clear()
            return true
        }
        return false
    }

    /** Resets the circuit breaker state. */
    fun reset() {
        recentDiscFailureTimestamps.clear()
        circuitBreakerTrippedAt = 0L
    }
}
