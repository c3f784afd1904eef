package pro.dradedex.app.service.statemachine

/**
 * Why the proof was cleared — distinguishes session-end from mid-session causes.
 */
enum class ProofClearCause {
    /**
     * Produced only by the three literal labels in fromReasonLabel.
     */
    SESSION_END,
    /**
     * The default for any other label, including an empty string, so a misspelt session-end label
     * is silently treated as mid-session.
     */
    MID_SESSION,
    ;

    /**
     * Matching is exact and case-sensitive; a new session-ending label must be added to this list
     * or it falls to MID_SESSION.
     */
    companion object {
        /**
         * Map a clear-reason string to the cause enum. Session-end reasons are
         * literal, everything else is mid-session.
         */
        fun fromReasonLabel(reason: String): ProofClearCause = when (reason) {
            "reset_to_idle",
            "force_disconnect",
            "disconnect",
            -> SESSION_END
            else -> MID_SESSION
        }
    }
}
