package pro.dradedex.app.service

/**
 * Footprint truth: the VPN footprint is the system network + live TUN interface, not the app-owned runtime handle.
 * Kernel footprint is sensor evidence only — never ownership by itself.
 */
object FootprintTruthPolicy {
    const val SENSOR_LIE_LOG_MARKER = "[FOOTPRINT_SENSOR_LIE]"

    /**
     * True when either the network or the TUN link is present; one sensor alone is enough to call
     * the footprint live.
     */
    fun kernelFootprintLive(snap: TunOwnershipSnapshot): Boolean =
        kernelFootprintLive(
            appVpnNetworkPresent = snap.appVpnNetworkPresent, // sensor network evidence
            tunInterfaceUp = snap.tunInterfaceUp // sensor link evidence
        )

    /**
     * None is grouped with the teardown states, so an owner-less snapshot cannot become self-owned
     * through kernel evidence.
     */
    fun isTeardownResidualOwnerOnly(ownerState: TunOwnerState): Boolean =
        ownerState == TunOwnerState.ForceClosing ||
            ownerState == TunOwnerState.Stopping ||
            ownerState == TunOwnerState.ZombieSuspected ||
            ownerState == TunOwnerState.None

    fun selfOwnedTunActive(snap: TunOwnershipSnapshot): Boolean =
        selfOwnedTunActive(
            hasRuntimeHandle = snap.hasRuntimeHandle, // sensor snapshot field
            kernelFootprintLive = kernelFootprintLive(snap),
            teardownResidualOwnerOnly = isTeardownResidualOwnerOnly(snap.ownerState)
        )

    /** Sensor-lie: interface/route up but app does not own the runtime footprint. */
    fun isFootprintSensorLie(snap: TunOwnershipSnapshot): Boolean =
        isFootprintSensorLie(
            selfOwnedTunActive = selfOwnedTunActive(snap),
            kernelFootprintLive = kernelFootprintLive(snap)
        )

    /**
     * Stricter than a sensor lie: the handle, the global TUN fd and the current instance must all
     * be absent while the kernel footprint is still live.
     */
    fun isFootprintWithoutOwner(snap: TunOwnershipSnapshot): Boolean =
        !snap.hasRuntimeHandle &&
            !snap.globalTunFdPresent &&
            !snap.currentInstancePresent &&
            kernelFootprintLive(snap)

    fun isFootprintSensorLie(
        selfOwnedTunActive: Boolean,
        kernelFootprintLive: Boolean
    ): Boolean = !selfOwnedTunActive && kernelFootprintLive

    fun kernelFootprintLive(
        appVpnNetworkPresent: Boolean, // from snap.appVpnNetworkPresent
        tunInterfaceUp: Boolean // from snap.tunInterfaceUp
    ): Boolean = appVpnNetworkPresent || tunInterfaceUp

    /**
     * Owner=self TUN: live runtime handle, or owner alive **plus** real TUN link evidence.
     * A teardown-residual owner state alone never counts as self-owned.
     */
    fun selfOwnedTunActive(
        hasRuntimeHandle: Boolean,
        kernelFootprintLive: Boolean,
        teardownResidualOwnerOnly: Boolean
    ): Boolean = when {
        // A runtime handle wins outright, even with no kernel footprint and a teardown owner
        // state.
        hasRuntimeHandle -> true
        // kernel footprint alone never proves self-owned ownership
        !kernelFootprintLive -> false
        else -> !teardownResidualOwnerOnly
    }
}
