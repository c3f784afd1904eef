package pro.dradedex.app.service

/**
 * Keyword policy for classifying stuck-connect abort reasons.
 */
object StuckConnectAbortSsotPolicy {
    /**
     * True for system-initiated connect / orphan abort reasons.
     * Any reason mentioning `user_off` is never a system abort.
     */
    fun isSystemAbortReason(reason: String): Boolean {
        // Matching is case-insensitive substring search on the whole reason.
        val r = reason.lowercase()
        // Checked before the system keywords, so a reason naming both is never treated as a system
        // abort.
        if (r.contains("user_off")) return false
        return r.contains("connecting_tun") ||
            r.contains("connecting_orphan") ||
            r.contains("stopping_orphan_during_connect") ||
            r.contains("reconnecting_tun") ||
            r.contains("connecting_stuck") ||
            r.contains("e2e_inject") ||
            r.contains("idle_stopping_orphan")
    }

    /**
     * Publish Paused rather than terminal OFF while the VPN is intended on
     * and no user-off latch is armed.
     */
    fun shouldPublishPausedNotTerminalOff(
        vpnIntendedOn: Boolean,
        userOffLatchArmed: Boolean,
        connectionCancelled: Boolean,
    ): Boolean = vpnIntendedOn && !userOffLatchArmed
}
