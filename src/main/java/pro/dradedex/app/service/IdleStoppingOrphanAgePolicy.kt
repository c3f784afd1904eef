package pro.dradedex.app.service

/**
 * Persisted idle-stopping / orphan TUN age gate — **pure**, testable JVM-free.
 *
 * On (re)arm after cold start, [sinceMs] is `0` (no in-memory timer). Returns
 * [Decision.ArmAndWait] with a fresh [Decision.ArmAndWait.sinceMs] — caller persists it; this tick
 * does **not** treat it as expired. Age uses **wall clock** ([nowMs] = [System.currentTimeMillis])
 * so it survives process death.
 *
 * [decide] is a pure **wall-defer** decision only — it **never** returns a terminal kill verb and
 * never disposes. Terminal authority is Law3F via [Law3FTerminalFootprintGatePolicy].
 */
object IdleStoppingOrphanAgePolicy {

    /**
     * Three outcomes of the wall-clock gate. Only ArmAndWait carries a value the caller must
     * persist; Wait and Ready report age.
     */
    sealed class Decision {
        /** First observation after arm / restart: newly persisted [sinceMs]; lifecycle stays BUSY. */
        data class ArmAndWait(val sinceMs: Long) : Decision()

        /** Window not elapsed: caller RETAINS the existing [sinceMs]; lifecycle stays BUSY. */
        data class Wait(val ageMs: Long) : Decision()

        /**
         * Wall window elapsed — **not** dispose authority. Owner may clear orphan lifecycle defer
         * when Law3F also permits terminal after baseline+settle; Ready alone MUST NOT emit kills.
         */
        data class Ready(val ageMs: Long) : Decision()
    }

    /**
     * minIdleMs of 0 makes every armed call Ready, but the first call after arming is still
     * ArmAndWait.
     */
    fun decide(sinceMs: Long, nowMs: Long, minIdleMs: Long): Decision {
        require(minIdleMs >= 0) { "minIdleMs must be >= 0" }
        // Zero or negative sinceMs means not armed, so this tick only arms and never reports
        // elapsed time.
        if (sinceMs <= 0L) return Decision.ArmAndWait(nowMs)
        // A wall clock set backwards gives now < since; clamping makes the age 0 so it waits and
        // does not go negative. Example: since=1000, now=900 gives Wait(0).
        val age = (nowMs - sinceMs).coerceAtLeast(0L)
        // The window is inclusive at its end. Example: since=1000, now=6000, minIdle=5000 gives
        // Ready(5000).
        return if (age < minIdleMs) Decision.Wait(age) else Decision.Ready(age)
    }
}
