/*
 * Derives inputs for the self-kill decision: the age of an orphaned footprint, taken from
 * whichever timestamp is set, and a semicolon-separated trace string.
 */
package pro.dradedex.app.service

/**
 * Inputs for the self-kill choke.
 */
object SelfKillChokeInputs {
    fun footprintAgeMs(
        nowMs: Long,
        idleStoppingOrphanSinceMs: Long,
        orphanEscalateDeadlineAtMs: Long,
        orphanEscalateDeadlineWindowMs: Long,
    ): Long {
        // The idle-stopping timestamp takes precedence; zero means unset, and with neither source
        // set the age is 0.
        if (idleStoppingOrphanSinceMs > 0L) {
            return (nowMs - idleStoppingOrphanSinceMs).coerceAtLeast(0L)
        }
        if (orphanEscalateDeadlineAtMs > 0L && orphanEscalateDeadlineWindowMs > 0L) {
            // Arm time is the deadline minus its window, e.g. deadline 10,000 with window 4,000
            // arms at 6,000, so at now 7,500 the age is 1,500.
            val armedAt = orphanEscalateDeadlineAtMs - orphanEscalateDeadlineWindowMs
            return (nowMs - armedAt).coerceAtLeast(0L)
        }
        return 0L
    }

    /** Diagnostic trace of the purge-first ladder. */
    fun ladderTrace(
        remedyAttempted: Boolean,
        remedySucceeded: Boolean,
        decision: String,
    ): String =
        "purge_first;remedy_attempted=$remedyAttempted;remedy_succeeded=$remedySucceeded;decision=$decision"
}
