package pro.dradedex.app.service

/**
 * Dirty disconnect gate-hold/latch evaluator.
 * @see Inv10GateHoldPolicy
 */
object DisconnectContaminationLatchPolicy {

    /**
     * @return whether the gate hold may be armed, as decided by [Inv10GateHoldPolicy].
     */
    fun shouldArmGateHoldOnDirtyDisconnect(
        vpnIntendedOn: Boolean,
        connectionCancelled: Boolean,
    ): Boolean = Inv10GateHoldPolicy.allowsGateHold(vpnIntendedOn, connectionCancelled)
}
