package pro.dradedex.app.service

/**
 * Extracted decision body for commit-before-publish Inv10 **dead-control** gate-hold
 * (JVM-testable; callers own publish). INV-10 / no-lockout.
 */
object Inv10GateHoldPolicy {
    /**
     * Dead control needs all three: the connect was abandoned (not intended, or cancelled), TUN is
     * up without a runtime, and a gate-hold is already set.
     */
    fun isDeadControl(
        vpnIntendedOn: Boolean,
        connectionCancelled: Boolean,
        tunUp: Boolean,
        hasRuntime: Boolean,
        gateHold: Boolean,
    ): Boolean {
        // This reuses the gate-hold permission inverted, so the two rules cannot drift apart.
        val connectAbandoned = !allowsGateHold(vpnIntendedOn, connectionCancelled)
        val orphanTunNoRuntime = isOrphanTunNoRuntime(tunUp, hasRuntime)
        return connectAbandoned && orphanTunNoRuntime && gateHold
    }

    /**
     * True when owner-control had only **hold residue** (no live control):
     * any hold, latch, quiescence marker, or a positive sticky purge fail count.
     */
    fun hasClearableHoldResidue(
        reconnectHoldUntilClean: Boolean,
        contaminationLatched: Boolean,
        quiescenceExhaustedTerminal: Boolean,
        quiescenceContaminationHistory: Boolean,
        quiescenceWindowSet: Boolean,
        stickyPurgeFailCount: Int,
    ): Boolean =
        reconnectHoldUntilClean ||
            contaminationLatched ||
            quiescenceExhaustedTerminal ||
            quiescenceContaminationHistory ||
            quiescenceWindowSet ||
            stickyPurgeFailCount > 0

    /**
     * Gate-hold is allowed only while the user still wants the VPN on and the connect was not
     * cancelled.
     */
    fun allowsGateHold(
        vpnIntendedOn: Boolean,
        connectionCancelled: Boolean,
    ): Boolean = vpnIntendedOn && !connectionCancelled

    /** TUN up with no control plane handle — orphan footprint eligible for dead-control hold. */
    fun isOrphanTunNoRuntime(
        tunUp: Boolean,
        hasRuntime: Boolean,
    ): Boolean = tunUp && !hasRuntime
}
