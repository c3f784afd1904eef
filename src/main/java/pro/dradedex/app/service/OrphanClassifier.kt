package pro.dradedex.app.service

/**
 * Pure classifier mapping raw telemetry + FSM state to an [OrphanClass].
 *
 * Kept JVM-pure so the contract is testable without Android context.
 */
object OrphanClassifier {
    /**
     * @param hasKernelVpnResidual kernel still shows a VPN footprint
     * @param hasRuntimeHandle libbox runtime handle exists
     * @param fsmTerminal the state machine is in a terminal state
     * @param connectJobActive a connect job is currently active
     * @param globalTunFdPresent global TUN FD evidence; defaults to [hasRuntimeHandle].
     * @param currentInstancePresent current-instance TUN FD evidence; defaults to [hasRuntimeHandle].
     */
    fun classify(
        hasKernelVpnResidual: Boolean,
        hasRuntimeHandle: Boolean,
        fsmTerminal: Boolean,
        connectJobActive: Boolean,
        globalTunFdPresent: Boolean = hasRuntimeHandle,
        currentInstancePresent: Boolean = hasRuntimeHandle,
    ): OrphanClass {
        // Without a kernel footprint nothing is an orphan, whatever the other flags say.
        if (!hasKernelVpnResidual) return OrphanClass.NONE
        if (!hasRuntimeHandle) {
            // With the defaults a missing handle also means no FD evidence, so this yields
            // FOOTPRINT_WITHOUT_OWNER unless evidence is passed explicitly.
            return if (!globalTunFdPresent && !currentInstancePresent) {
                OrphanClass.FOOTPRINT_WITHOUT_OWNER
            } else {
                OrphanClass.KERNEL_RESIDUAL
            }
        }
        // A live handle counts as an orphan only when the state machine is terminal and no connect
        // job owns it; otherwise it is NONE.
        if (fsmTerminal && !connectJobActive) return OrphanClass.LIVE_RUNTIME_UNOWNED
        return OrphanClass.NONE
    }

    fun classify(
        snap: TunOwnershipSnapshot,
        fsmTerminal: Boolean,
        connectJobActive: Boolean,
    ): OrphanClass = classify(
        hasKernelVpnResidual = snap.hasKernelVpnResidual,
        hasRuntimeHandle = snap.hasRuntimeHandle,
        fsmTerminal = fsmTerminal,
        connectJobActive = connectJobActive,
        globalTunFdPresent = snap.globalTunFdPresent,
        currentInstancePresent = snap.currentInstancePresent,
    )

    /**
     * True when the snapshot still has footprint material that auto-heal / settle can act on,
     * i.e. any class other than [OrphanClass.NONE].
     */
    fun footprintLiveForHeal(orphanClass: OrphanClass): Boolean = orphanClass != OrphanClass.NONE

    fun footprintLiveForHeal(snap: TunOwnershipSnapshot, fsmTerminal: Boolean, connectJobActive: Boolean): Boolean =
        footprintLiveForHeal(classify(snap, fsmTerminal, connectJobActive))
}
