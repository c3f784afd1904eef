package pro.dradedex.app.service

/**
 * Classifies the dual-stamp (status-poll vs sing-box log-line) state while the
 * Libbox service is up.
 */
object LibboxDualStampPolicy {

    enum class Class {
        UNKNOWN,
        BOTH_ALIVE,
        LOG_SILENT_STATUS_ALIVE,
        STATUS_SILENT_LOG_ALIVE,
        BOTH_SILENT
    }

    /**
     * Default threshold: a stamp at least 60 s old counts as quiet.
     */
    const val QUIET_MS: Long = 60_000L

    /**
     * @property statusAgeMs age of the last status-client stamp (null before
     *   first stamp).
     * @property silenceAgeMs age of the last sing-box log-line stamp; null
     *   before first stamp.
     * @property dualStampClass combined label.
     */
    data class Observation(
        val statusAgeMs: Long?,
        val silenceAgeMs: Long?,
        val dualStampClass: Class
    )

    fun observe(
        nowMs: Long,
        lastStatusClientAt: Long,
        lastSingboxLogAt: Long,
        quietMs: Long = QUIET_MS
    ): Observation {
        val statusAge = ageOrNull(nowMs, lastStatusClientAt)
        val silenceAge = ageOrNull(nowMs, lastSingboxLogAt)
        /**
         * Equal to quietMs counts as quiet, for example an age of exactly 60 000 ms.
         */
        val statusQuiet = statusAge != null && statusAge.toLong() >= quietMs
        val silenceQuiet = silenceAge != null && silenceAge.toLong() >= quietMs
        val cls = when {
            // UNKNOWN takes precedence: a single missing stamp hides whether the other is quiet.
            statusAge == null || silenceAge == null -> Class.UNKNOWN
            statusQuiet && silenceQuiet -> Class.BOTH_SILENT
            silenceQuiet && !statusQuiet -> Class.LOG_SILENT_STATUS_ALIVE
            // Reached only when status is quiet and the log is not, since both-quiet matched
            // above.
            statusQuiet -> Class.STATUS_SILENT_LOG_ALIVE
            else -> Class.BOTH_ALIVE
        }
        return Observation(statusAge, silenceAge, cls)
    }

    private fun ageOrNull(nowMs: Long, stampAt: Long): Long? {
        // Zero or negative stamps mean never stamped; for example 0 gives null rather than an age
        // equal to nowMs.
        if (stampAt <= 0L) return null
        // Clamped so a stamp later than nowMs gives age 0, never a negative value.
        return (nowMs - stampAt).coerceAtLeast(0L)
    }
}
