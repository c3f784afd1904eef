package pro.dradedex.app.service

/**
 * Detects a rapid-reconnect loop.
 *
 * Counts distinct connect cycles in a sliding window; [MAX_RAPID_CONNECTS]+ cycles inside
 * [RAPID_CONNECT_WINDOW_MS] (i.e. the 3rd connect firing while the 1st is still inside the
 * window) is a loop.
 *
 * INVARIANT: a disconnect must be observed BETWEEN connect cycles to start a new cycle. A
 * single disconnect therefore arms exactly one connect cycle; duplicate disconnects (no new
 * connect) do not double-count, so the threshold means *connects*.
 */
class ReconnectLoopDetector {

    companion object {
        const val RAPID_CONNECT_WINDOW_MS = 30_000L
        const val MAX_RAPID_CONNECTS = 3
    }

    private val recentConnectTimestamps = ArrayDeque<Long>()
    private var disconnectSeenSinceLastConnect = true  // armed: first connect always counts

    /**
     * Record a connect (only if a disconnect intervened). Returns true when the connect cycle
     * count within the window has reached [MAX_RAPID_CONNECTS].
     */
    fun recordConnectAndCheckLoop(nowMs: Long = System.currentTimeMillis()): Boolean {
        // A connect with no disconnect before it returns false without recording, so a repeated
        // connect signal cannot inflate the count.
        if (!disconnectSeenSinceLastConnect) return false  // no new teardown → same cycle
        disconnectSeenSinceLastConnect = false
        // Appended before pruning, so the current connect is always part of the count it returns.
        recentConnectTimestamps.addLast(nowMs)
        // Drop events that have aged out of the observation window.
        while (recentConnectTimestamps.isNotEmpty() &&
            recentConnectTimestamps.first() < nowMs - RAPID_CONNECT_WINDOW_MS
        ) {
            // Entries exactly RAPID_CONNECT_WINDOW_MS old are kept; only strictly older ones are
            // dropped. Timestamps must arrive in non-decreasing order for front pruning to work.
            recentConnectTimestamps.removeFirst()
        }
        // Stored for reporting even when the result is false.
        lastWindowCount = recentConnectTimestamps.size
        return lastWindowCount >= MAX_RAPID_CONNECTS
    }

    /** Arm the next connect cycle. */
    fun markDisconnect() {
        disconnectSeenSinceLastConnect = true
    }

    fun reset() {
        recentConnectTimestamps.clear()
        // Re-armed so the first connect after reset counts as a new cycle.
        disconnectSeenSinceLastConnect = true
        lastWindowCount = 0
    }

    /** Connect-cycle count in the current window at the last check. */
    var lastWindowCount: Int = 0
        private set
}
