package pro.dradedex.app.service

/**
 * Policy for managing the connection-cancelled flag.
 */
object ConnectionCancelledPolicy {

    const val LOG_MARKER = "[INTENT_PENDING]"

    /**
     * @param connectionCancelled current in-memory flag
     * @param vpnIntendedOn user wants VPN on
     * @param fsmTerminal state machine is in a terminal state
     * @param uiDisconnected UI shows the connection as off
     */
    fun shouldClearStaleCancelled(
        connectionCancelled: Boolean,
        vpnIntendedOn: Boolean,
        fsmTerminal: Boolean,
        uiDisconnected: Boolean,
    ): Boolean =
        connectionCancelled && vpnIntendedOn && fsmTerminal && uiDisconnected

    /**
     * Whether to set the cancelled flag after a forced disconnect.
     * True for an explicit user-off request, an intended-off state or an armed user-off latch.
     */
    fun shouldStampCancelledOnForceDisconnect(
        userRequestedOff: Boolean,
        vpnIntendedOn: Boolean,
        userOffLatchArmed: Boolean,
    ): Boolean {
        // An explicit user-off request wins even when VPN is still intended on.
        if (userRequestedOff) return true
        // Otherwise stamp when intent is off, or when a latch records a user-off despite intent
        // still on.
        return !vpnIntendedOn || userOffLatchArmed
    }

    /**
     * A cancelled flag is cleared before the system-abort gate hold check when the
     * user still wants VPN on and no user-off latch is armed.
     */
    fun shouldClearCancelledBeforeSystemAbortGateHold(
        connectionCancelled: Boolean,
        vpnIntendedOn: Boolean,
        userOffLatchArmed: Boolean,
    ): Boolean =
        connectionCancelled && vpnIntendedOn && !userOffLatchArmed
}
