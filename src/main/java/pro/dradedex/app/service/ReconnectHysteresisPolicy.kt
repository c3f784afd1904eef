package pro.dradedex.app.service

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * Pure, Android-independent reconnect anti-flap / hysteresis decision: callers feed observed
 * timestamps in; the policy decides DELAY vs ALLOW and by how long.
 */
object ReconnectHysteresisPolicy {

    enum class Action { ALLOW, DELAY }

    /**
     * A reconnect is treated as a "flap" (short transient disconnect) when the previous
     * session survived less than [FLAP_WINDOW_MS].
     */
    const val FLAP_WINDOW_MS: Long = 2_000L

    /** Minimum interval between successive reconnect attempts. */
    const val MIN_INTERVAL_MS: Long = 5_000L

    /** Max back-off cap when consecutive flaps repeat. */
    const val BACKOFF_CAP_MS: Long = 60_000L

    /**
     * @property waitMs how long the attempt must still wait (0 when ALLOW).
     * @property nextBackoffMs the required gap computed for the current flap streak.
     */
    data class Decision(
        val action: Action,
        val waitMs: Long,
        val reason: String,
        val nextBackoffMs: Long,
    )

    /**
     * Decide whether an attempt fired at [nowMs] may run, given the previous attempt was
     * at [lastAttemptAtMs] and the running flap count is [consecutiveFlaps].
     *
     * Rules:
     *  - min interval between attempts is enforced;
     *  - successive short disconnects back off (capped at [BACKOFF_CAP_MS]).
     *
     * `consecutiveFlaps == 0` ⇒ the required gap is the plain [MIN_INTERVAL_MS].
     */
    fun evaluate(
        nowMs: Long,
        lastAttemptAtMs: Long,
        consecutiveFlaps: Int,
        minIntervalMs: Long = MIN_INTERVAL_MS,
        backoffCapMs: Long = BACKOFF_CAP_MS,
    ): Decision {
        /**
         * Negative flap counts are clamped to 0 so they fall back to the plain minimum interval.
         */
        val required = requiredGapMs(consecutiveFlaps.coerceAtLeast(0), minIntervalMs, backoffCapMs)
        /**
         * A zero or negative last-attempt time means there is no prior attempt, and it is allowed
         * at once.
         */
        if (lastAttemptAtMs <= 0L) {
            return Decision(Action.ALLOW, waitMs = 0L, reason = "no_prior_attempt", nextBackoffMs = required)
        }
        /**
         * Clamped so a clock that moved backwards yields 0 elapsed and a full wait rather than a
         * negative gap.
         */
        val sinceLast = (nowMs - lastAttemptAtMs).coerceAtLeast(0L)
        return if (sinceLast >= required) {
            Decision(Action.ALLOW, waitMs = 0L, reason = "gap_satisfied", nextBackoffMs = required)
        } else {
            // Example: 1 flap needs a 10000 ms gap; 3000 ms since last gives a 7000 ms wait.
            Decision(
                Action.DELAY,
                waitMs = required - sinceLast,
                reason = "hysteresis_delay",
                nextBackoffMs = required,
            )
        }
    }

    /** Back-off gap for a given flap streak: `min(MIN * 2^flaps, CAP)`, floored at MIN. */
    fun requiredGapMs(
        consecutiveFlaps: Int,
        minIntervalMs: Long = MIN_INTERVAL_MS,
        backoffCapMs: Long = BACKOFF_CAP_MS,
    ): Long {
        if (consecutiveFlaps <= 0) return minIntervalMs
        // Capping the doublings at 8 bounds the loop; the cap is usually reached far sooner, for
        // example 5000 ms reaches 60000 ms after 4 doublings.
        val shift = consecutiveFlaps.coerceAtMost(8)
        var gap = minIntervalMs
        // Clamping on every step keeps gap from growing without bound or overflowing.
        repeat(shift) { gap = (gap * 2).coerceAtMost(backoffCapMs) }
        // Floors at min even when cap is below min, so the cap then wins only through the final
        // coerceAtMost.
        return gap.coerceAtLeast(minIntervalMs).coerceAtMost(backoffCapMs)
    }

    /** An attempt that lasted less than [FLAP_WINDOW_MS] counts as a flap. */
    fun isFlap(attemptDurationMs: Long, flapWindowMs: Long = FLAP_WINDOW_MS): Boolean =
        attemptDurationMs in 0 until flapWindowMs
}
