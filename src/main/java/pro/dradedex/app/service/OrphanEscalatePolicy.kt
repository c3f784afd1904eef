package pro.dradedex.app.service

/**
 * Pure decisions for the orphan escalation path: whether the `forceReset(null)` escalation must be
 * skipped, and what one orphan-escalation tick does.
 */
internal object OrphanEscalatePolicy {

    /**
     * True → **skip** the `forceReset(null)` escalation. Skips while a user switch or a mid-restart
     * is in flight, while the product reports connected, or while the runtime session is live
     * (runtime handle present and owner running).
     */
    fun shouldSkipForceReset(
        hasRuntimeHandle: Boolean,
        ownerIsRunning: Boolean,
        productConnected: Boolean,
        userSwitchInFlight: Boolean = false,
        midRestartInFlight: Boolean = false,
    ): Boolean =
        userSwitchInFlight ||
            midRestartInFlight ||
            productConnected ||
            isLiveRuntimeSession(hasRuntimeHandle, ownerIsRunning)

    /** What one orphan-escalation tick does. */
    enum class TickAction {
        /** A live runtime or a connected product — disarm without resetting. */
        DISARM_LIVE_RUNTIME,
        /** A profile switch is in flight — hold. */
        HOLD_USER_SWITCH,
        /** A restart fence is up — hold. */
        HOLD_MID_RESTART,
        /** No live footprint — hold. */
        HOLD_CLEAN_FOOTPRINT,
        /** A deferred reason is present and the user requested off. */
        FIRE_DEFERRED_OFF,
        /** Deadline not reached — keep waiting. */
        WAIT_DEADLINE,
        /** Deadline passed with the user requesting off. */
        FIRE_DEADLINE_OFF,
        /** Deadline passed with the VPN intended on. */
        FIRE_DEADLINE_ON,
        /** Deadline passed with neither an off request nor an on intent. */
        NOOP,
    }

    /**
     * One orphan-escalation tick. Checks run in order: user switch, mid-restart, live runtime,
     * footprint, deferred off, then the deadline.
     */
    fun decideTick(
        hasRuntimeHandle: Boolean,
        ownerIsRunning: Boolean,
        footprintLive: Boolean,
        deferredReasonPresent: Boolean,
        userRequestedOff: Boolean,
        intendedOn: Boolean,
        deadlineAtMs: Long,
        nowMs: Long,
        productConnected: Boolean = false,
        userSwitchInFlight: Boolean = false,
        midRestartInFlight: Boolean = false,
    ): TickAction =
        when {
            // The two hold checks come before the live-runtime check, so an in-flight switch or
            // restart holds rather than disarms, even when the runtime is live.
            userSwitchInFlight -> TickAction.HOLD_USER_SWITCH
            midRestartInFlight -> TickAction.HOLD_MID_RESTART
            // The switch and restart flags are left at their false defaults here because they were
            // already handled above. This branch therefore fires only on a connected product or a
            // live runtime session.
            shouldSkipForceReset(hasRuntimeHandle, ownerIsRunning, productConnected) ->
                TickAction.DISARM_LIVE_RUNTIME
            // This check sits after the live-runtime check, so a live runtime with no footprint
            // still disarms rather than holds.
            !footprintLive -> TickAction.HOLD_CLEAN_FOOTPRINT
            // A deferred off fires without waiting for the deadline, but only once every hold and
            // disarm check has passed.
            deferredReasonPresent && userRequestedOff -> TickAction.FIRE_DEFERRED_OFF
            // A deadline of 0 means none is armed.
            deadlineAtMs != 0L && nowMs >= deadlineAtMs ->
                if (userRequestedOff) {
                    // An off request wins over an on intent when both are set.
                    TickAction.FIRE_DEADLINE_OFF
                } else if (intendedOn) {
                    TickAction.FIRE_DEADLINE_ON
                } else {
                    // NOOP arises only after the deadline has passed. Before the deadline, the
                    // same inputs give WAIT_DEADLINE.
                    TickAction.NOOP
                }
            else -> TickAction.WAIT_DEADLINE
        }

    /** A runtime session is live when it has a runtime handle and its owner is running. */
    fun isLiveRuntimeSession(hasRuntimeHandle: Boolean, ownerIsRunning: Boolean): Boolean =
        hasRuntimeHandle && ownerIsRunning
}
