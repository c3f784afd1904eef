package pro.dradedex.app.service

/**
 * Decides whether the connected health watchdogs are cancelled when the tunnel
 * leaves the Connected state.
 */
internal object ConnectedHealthWatchdogCancelPolicy {

    /**
     * Cancel on leaving Connected unless an internal reconnect is in progress,
     * in which case the watchdogs are kept.
     */
    fun shouldCancelOnLeaveConnected(internalReconnectInProgress: Boolean): Boolean =
        !internalReconnectInProgress
}
