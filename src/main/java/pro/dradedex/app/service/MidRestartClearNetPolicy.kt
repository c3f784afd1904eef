package pro.dradedex.app.service

/**
 * Mid-restart sticky-purge policy for internal recovery.
 *
 * While the user VPN intent remains on and a mid-restart is in progress, sticky purge is
 * allowed only when it would not leave clear-net, or once the bounded hold window has expired.
 * Otherwise the purge is forbidden so recovery does not turn into real leakage.
 */
object MidRestartClearNetPolicy {

    const val LOG_MARKER: String = "[H1-L4] forbid_clear_net_sticky_purge"

    /** Bounded protected/hold window before stale sticky rules become cleanup-allowed. */
    const val DEFAULT_MAX_HOLD_MS: Long = 30_000L

    enum class Action {
        /** Allowed destructive cleanup. */
        ALLOW_STICKY_PURGE,
        /** Forbidden to open a real clear-net gap. */
        FORBID_CLEAR_NET_PURGE,
    }

    data class Decision(
        val action: Action,
        val reason: String,
        val keepDisconnectable: Boolean,
    )

    /**
     * Checks run in order and the first match wins: intent, reconnecting, mid-restart, clear-net
     * exposure, then the hold bound. Every branch keeps the session disconnectable.
     */
    fun evaluate(
        intentOn: Boolean,
        productIsReconnecting: Boolean,
        midRestartSession: Boolean,
        stickyPurgeWouldLeaveClearNet: Boolean,
        boundedHoldAvailable: Boolean = true,
        midRestartElapsedMs: Long = 0L,
        maxHoldMs: Long = DEFAULT_MAX_HOLD_MS,
    ): Decision = when {
        !intentOn -> Decision(
            Action.ALLOW_STICKY_PURGE,
            reason = "intent_off",
            keepDisconnectable = true,
        )
        !productIsReconnecting -> Decision(
            Action.ALLOW_STICKY_PURGE,
            reason = "product_not_reconnecting",
            keepDisconnectable = true,
        )
        !midRestartSession -> Decision(
            Action.ALLOW_STICKY_PURGE,
            reason = "not_mid_restart",
            keepDisconnectable = true,
        )
        /**
         * A purge that keeps protection is always allowed; boundedHoldAvailable changes only the
         * reason text here and in the fail-closed branch.
         */
        !stickyPurgeWouldLeaveClearNet -> Decision(
            Action.ALLOW_STICKY_PURGE,
            reason = if (boundedHoldAvailable) "keep_tun_or_hold" else "purge_keeps_protection",
            keepDisconnectable = true,
        )
        /**
         * Once the hold reaches its bound the purge is allowed even if it leaves clear-net, e.g.
         * 30000 ms elapsed with the default 30000 ms limit. An elapsed time of 0 forbids the
         * purge.
         */
        midRestartElapsedMs >= maxHoldMs -> Decision(
            Action.ALLOW_STICKY_PURGE,
            reason = "hold_bound_expired",
            keepDisconnectable = true,
        )
        else -> Decision(
            Action.FORBID_CLEAR_NET_PURGE,
            reason = if (boundedHoldAvailable) "mid_restart_hold_fail_closed" else "mid_restart_forbid_clear_net",
            keepDisconnectable = true,
        )
    }

    /**
     * Defaults assume the purge would leave clear-net, so callers that omit it get the strictest
     * answer.
     */
    fun shouldForbidClearNetStickyPurge(
        intentOn: Boolean,
        productIsReconnecting: Boolean,
        midRestartSession: Boolean,
        stickyPurgeWouldLeaveClearNet: Boolean = true,
        boundedHoldAvailable: Boolean = true,
        midRestartElapsedMs: Long = 0L,
        maxHoldMs: Long = DEFAULT_MAX_HOLD_MS,
    ): Boolean = evaluate(
        intentOn = intentOn,
        productIsReconnecting = productIsReconnecting,
        midRestartSession = midRestartSession,
        stickyPurgeWouldLeaveClearNet = stickyPurgeWouldLeaveClearNet,
        boundedHoldAvailable = boundedHoldAvailable,
        midRestartElapsedMs = midRestartElapsedMs,
        maxHoldMs = maxHoldMs,
    ).action == Action.FORBID_CLEAR_NET_PURGE

    /**
     * Either an internal reconnect or an active state-machine reconnect counts as a mid-restart
     * session.
     */
    fun isMidRestartSession(
        internalReconnectInProgress: Boolean,
        fsmActiveReconnect: Boolean,
    ): Boolean = internalReconnectInProgress || fsmActiveReconnect
}
