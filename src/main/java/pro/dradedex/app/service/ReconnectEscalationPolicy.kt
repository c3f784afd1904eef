package pro.dradedex.app.service

/**
 * Decides whether a post-restore watchdog miss is the Nth within the escalation window and
 * therefore should auto-escalate to a full `force_reset`.
 *
 * Pure/deterministic so it is unit-testable without Android.
 */
object ReconnectEscalationPolicy {
    /** A miss only counts toward auto-escalation if it is the Nth within this window. */
    const val WINDOW_MS = 5 * 60 * 1000L

    /** N consecutive misses within [WINDOW_MS] trigger one `force_reset`. */
    const val THRESHOLD = 3

    data class Decision(
        val newCount: Int,
        val windowFresh: Boolean,
        val shouldEscalate: Boolean,
    )

    /**
     * @param windowStartAt timestamp of the current miss window's first miss (0 if none).
     * @param currentCount  miss count carried in the current window.
     * @param nowMs         now.
     * @param threshold     escalate when the (re)count reaches this.
     * @param windowMs      window length. A miss arriving more than this after the window
     *   start RESETS the window (count=1, fresh window) — the stale misses are dropped.
     */
    fun evaluate(
        windowStartAt: Long,
        currentCount: Int,
        nowMs: Long,
        threshold: Int = THRESHOLD,
        windowMs: Long = WINDOW_MS,
    ): Decision {
        /**
         * A zero start means no window is open yet; the gap test is strict, so a miss exactly
         * windowMs after the start still counts. With defaults, misses at 0s, 2m and 4m reach 3
         * and escalate.
         */
        val stale = windowStartAt == 0L || nowMs - windowStartAt > windowMs
        /**
         * A stale window restarts at 1 rather than adding, so old misses never carry into the new
         * count.
         */
        val newCount = if (stale) 1 else currentCount + 1
        /**
         * Escalation uses >=, so every further miss in the same window after the threshold also
         * reports shouldEscalate.
         */
        return Decision(newCount, windowFresh = stale, shouldEscalate = newCount >= threshold)
    }

    /** Build the `reason` for the auto-`force_reset`. */
    fun forceResetReason(detail: String): String = "auto_escalation:$detail"
}
