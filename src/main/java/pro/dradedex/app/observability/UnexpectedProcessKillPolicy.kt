package pro.dradedex.app.observability

/**
 * Decides, on a cold start, what to make of the previous process's death from the flags it left
 * behind and the latest process exit info.
 */
object UnexpectedProcessKillPolicy {

    /** Self-kills within 24 h from which a force reset counts as a loop (SelfKillBudget's 24 h ceiling). */
    const val KILL_LOOP_KILLS_24H = 2

    enum class Action {
        /** Nothing to report: no VPN session was alive, or this exit was already reported. */
        SKIP,
        /** The app restarted itself on purpose (MainActivity Runtime.exit). */
        EXPECTED_APP_RESTART_EDGE,
        /** VpnForceResetReceiver killed the process on purpose. */
        EXPECTED_FORCE_RESET_EDGE,
        /** Intentional kills that keep repeating: reported in full. */
        EXPECTED_KILL_LOOP_HARD,
        /** The process died under a live VPN session without meaning to. */
        REPORT_HARD,
    }

    data class Input(
        val sessionAlive: Boolean,
        val intendedOn: Boolean,
        val expectedForceReset: Boolean,
        val expectedReason: String,
        val kills24h: Int,
        val expectedAppRestart: Boolean,
        val exitReasonLabel: String?,
        val exitTimestampMs: Long?,
        val lastReportedExitTimestampMs: Long,
    )

    /**
     * Order matters. A planned restart wins over everything, and force resets are judged before
     * sessionAlive, so an intended kill is classified even when no session was alive.
     */
    fun decide(input: Input): Action = when {
        input.expectedAppRestart -> Action.EXPECTED_APP_RESTART_EDGE
        /**
         * Example: with kills24h = 2 a force reset counts as a loop; at 1 it stays an edge.
         */
        input.expectedForceReset && input.kills24h >= KILL_LOOP_KILLS_24H -> Action.EXPECTED_KILL_LOOP_HARD
        input.expectedForceReset -> Action.EXPECTED_FORCE_RESET_EDGE
        !input.sessionAlive -> Action.SKIP
        /**
         * Equal timestamps count as already reported. A null exit timestamp cannot be matched, so
         * it falls through to a report.
         */
        input.exitTimestampMs != null && input.exitTimestampMs <= input.lastReportedExitTimestampMs -> Action.SKIP
        else -> Action.REPORT_HARD
    }
}
