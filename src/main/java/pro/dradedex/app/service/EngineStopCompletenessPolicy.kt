package pro.dradedex.app.service

/**
 * Decides whether a recovery may proceed depending on whether the engine has
 * actually stopped; an unstopped engine holds unless explicitly allowed.
 */
object EngineStopCompletenessPolicy {
    enum class Action {
        ALLOW,
        HOLD_ENGINE_NOT_STOPPED,
    }

    data class Decision(
        val action: Action,
        val reason: String,
    )

    fun evaluate(
        serviceStopped: Boolean,
        forceStopAttempted: Boolean,
        allowProceedWhenUnstopped: Boolean = false,
    ): Decision {
        /**
         * A stopped engine always allows, regardless of the force-stop flag or the allow override.
         */
        if (serviceStopped) {
            return Decision(Action.ALLOW, "engine_stopped")
        }
        if (allowProceedWhenUnstopped) {
            return Decision(Action.ALLOW, "legacy_allow_unstopped")
        }
        /**
         * The reason records whether a force stop was already tried, so callers can tell a failed
         * force from a plain unstopped engine.
         */
        return Decision(
            Action.HOLD_ENGINE_NOT_STOPPED,
            if (forceStopAttempted) "engine_still_started_after_force" else "engine_still_started",
        )
    }

    /** Recovery reasons that must never proceed while the engine is still up. */
    fun mustHoldWhenUnstopped(recoveryReason: String): Boolean {
        // Matching is case-insensitive substring; the plain "silence" term also covers both
        // log-silence spellings, so any reason containing "silence" holds.
        val lower = recoveryReason.lowercase()
        return lower.contains("connected log silence") ||
            lower.contains("connected_log_silence") ||
            lower.contains("libbox_stuck") ||
            lower.contains("sticky_purge") ||
            lower.contains("silence")
    }
}
