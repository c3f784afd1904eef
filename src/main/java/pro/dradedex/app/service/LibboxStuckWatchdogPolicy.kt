package pro.dradedex.app.service

object LibboxStuckWatchdogPolicy {

    /**
     * A purge that was itself caused by a libbox_stuck event does not arm the orphan escalation,
     * matched case-insensitively anywhere in the reason.
     */
    fun shouldArmOrphanEscalateAfterStickyPurge(
        reason: String,
    ): Boolean = !reason.contains("libbox_stuck", ignoreCase = true)

    /**
     * `true` когда watchdog должен наблюдать текущую фазу подключения.
     *
     * Покрывает две фазы переподключения / старта:
     *  - `Connecting` — обычное подключение.
     *  - `Reconnecting` (без user-паузы, без network-pause, без
     *    идущего switch).
     */
    fun shouldMonitor(
        isConnecting: Boolean,
        isReconnecting: Boolean,
        reconnectingPaused: Boolean = false,
        reconnectingNoNetwork: Boolean = false,
        reconnectingSwitching: Boolean = false,
    ): Boolean {
        // Connecting is watched regardless of the reconnecting flags.
        if (isConnecting) return true
        if (!isReconnecting) return false
        // Reconnecting is watched only when no pause, no-network or switch is active, since those
        // phases legitimately sit without progress.
        return !reconnectingPaused && !reconnectingNoNetwork && !reconnectingSwitching
    }
}
