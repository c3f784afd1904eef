package pro.dradedex.app.service

object FailClosedHoldPolicy {
    /**
     * Bind holds are sticky so they survive the next connection attempt.
     */
    fun armBindDeny(nowMs: Long): FailClosedHold =
        FailClosedHold(
            reason = FailClosedHoldReason.TUN_FORWARDER_BIND,
            stickyAcrossReconnect = true,
            armedAtMs = nowMs,
        )

    fun armAdeNoProof(nowMs: Long): FailClosedHold =
        FailClosedHold(
            reason = FailClosedHoldReason.ADE_NO_PROOF,
            stickyAcrossReconnect = false,
            armedAtMs = nowMs,
        )

    /** Hold for the gap between clearing the net and the next connection attempt. */
    fun armMidRestartClearNet(nowMs: Long): FailClosedHold =
        FailClosedHold(
            reason = FailClosedHoldReason.MID_RESTART_CLEAR_NET,
            stickyAcrossReconnect = false,
            armedAtMs = nowMs,
        )

    /**
     * Non-sticky holds and a null hold both clear to null when a new attempt begins.
     */
    fun afterBeginConnectionAttempt(current: FailClosedHold?): FailClosedHold? =
        if (current?.stickyAcrossReconnect == true) current else null

    /**
     * Merge second deny while a hold is open.
     * A bind hold is never replaced by a later hold.
     */
    fun merge(
        existing: FailClosedHold?,
        incoming: FailClosedHold,
    ): FailClosedHold {
        // With no open hold the incoming one is taken as is.
        if (existing == null) return incoming
        return when {
            // An existing bind hold wins over any incoming hold, including another bind hold.
            existing.reason == FailClosedHoldReason.TUN_FORWARDER_BIND -> existing
            // Any other existing hold is replaced by the incoming one, so a later hold wins.
            incoming.reason == FailClosedHoldReason.TUN_FORWARDER_BIND -> incoming
            else -> incoming
        }
    }

    /**
     * True only when the bind was denied and no preferred stack had been set.
     */
    fun shouldArmForceGvisorNext(
        bindDenied: Boolean,
        preferredStackWasNull: Boolean,
    ): Boolean = bindDenied && preferredStackWasNull

    /**
     * Schedules the gVisor heal after a bind-deny hold, unless the stack is pinned.
     */
    fun shouldScheduleBindDenyGvisorHeal(
        learningArmed: Boolean,
        healAlreadyScheduled: Boolean,
        vpnIntendedOn: Boolean,
        labStackPinned: Boolean = false,
    ): Boolean =
        learningArmed &&
            !healAlreadyScheduled &&
            vpnIntendedOn &&
            !labStackPinned
}
