package pro.dradedex.app.service

/**
 * Pure state machine for the per-class streak of ignored orphan ticks.
 *
 * An orphan must survive [THRESHOLD] consecutive ticks before any backstop is armed.
 *
 * LIVE_RUNTIME_UNOWNED arms the footprint/owner heal, never `forceReset(null)`. KERNEL_RESIDUAL and
 * FOOTPRINT_WITHOUT_OWNER arm the escalate backstop.
 */
internal object OrphanIgnoredStreakPolicy {

    /**
     * With the default of 3, the first two ignored ticks give NONE with streaks 1 and 2, and the
     * third arms a backstop.
     */
    const val THRESHOLD: Int = 3

    /** Stable log marker. */
    const val LOG_MARKER: String = "[ORPHAN_IGNORED_STREAK]"

    enum class Action {
        /** Below threshold, transitioned, or no orphan - no backstop this tick. */
        NONE,
        /** Ask the live owner for the instance-owned footprint reconcile; never `forceReset(null)`. */
        FORCE_FOOTPRINT_LIVE_HEAL,
        /** Arm the owner-session last-resort `forceReset(null)`. */
        ESCALATE_FORCE_RESET,
    }

    data class Decision(val nextStreak: Int, val action: Action)

    /** Record one ignored orphan tick of [orphanClass]; returns the next streak and any backstop. */
    fun onIgnored(previousStreak: Int, orphanClass: OrphanClass, threshold: Int = THRESHOLD): Decision {
        val next = previousStreak + 1
        /**
         * The threshold comparison counts the current tick. With a threshold of 1 or less, the
         * first ignored tick already acts.
         */
        if (next < threshold) return Decision(next, Action.NONE)
        /**
         * Every branch past the threshold resets the streak to 0, so a class that stays unresolved
         * re-arms every threshold ticks.
         */
        return when (orphanClass) {
            // Never a blind teardown for a live runtime: arm the footprint heal instead.
            OrphanClass.LIVE_RUNTIME_UNOWNED -> Decision(0, Action.FORCE_FOOTPRINT_LIVE_HEAL)
            OrphanClass.KERNEL_RESIDUAL,
            OrphanClass.FOOTPRINT_WITHOUT_OWNER,
            -> Decision(0, Action.ESCALATE_FORCE_RESET)
            // No orphan class still resets the streak, but it arms nothing.
            OrphanClass.NONE -> Decision(0, Action.NONE)
        }
    }

    /** Any transition is real forward progress — the streak starts over. */
    fun onTransitioned(): Decision = Decision(0, Action.NONE)
}
