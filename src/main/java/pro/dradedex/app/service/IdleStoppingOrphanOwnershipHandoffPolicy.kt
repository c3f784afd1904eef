package pro.dradedex.app.service

/**
 * Orphan-sink ownership handoff gates.
 *
 * When orphan-sink clear emits **preserve-owner** `stopSelf` (Missing-SID grace path), these pure
 * decisions control whether the Service emits forced PAUSED / gate-hold.
 *
 * Not a kill-reason authority — reason catalog stays Owner-owned (diagnostic
 * `preserve_owner=1` on the Service emit site only).
 */
object IdleStoppingOrphanOwnershipHandoffPolicy {

    /** Whether to raise gate-hold after orphan clear with residual footprint present. */
    fun shouldArmGateHold(
        preserveIntent: Boolean,
        residualPresent: Boolean,
        vpnIntendedOn: Boolean,
        connectionCancelled: Boolean,
    ): Boolean =
        preserveIntent && residualPresent &&
            Inv10GateHoldPolicy.allowsGateHold(vpnIntendedOn, connectionCancelled)

    /** Whether the forced VPN-down PAUSED state may be published for this generation. */
    fun shouldPublishPaused(
        preserveIntent: Boolean,
        residualPresent: Boolean,
        abortContinuationInFlight: Boolean,
        alreadyPublishedThisGen: Boolean,
        terminalOffOverLiveFootprint: Boolean,
    ): Boolean =
        preserveIntent && residualPresent &&
            !abortContinuationInFlight && !alreadyPublishedThisGen &&
            terminalOffOverLiveFootprint
}
