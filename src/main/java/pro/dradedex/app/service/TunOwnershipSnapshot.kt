package pro.dradedex.app.service

/**
 * 단일 generation의 TUN 소유권 상태와 커널 VPN 관찰값을 담는 immutable 스냅샷.
 * teardown 잔존 판정은 이 필드 조합으로 결정된다.
 */
data class TunOwnershipSnapshot(
    val generation: TunGeneration,
    val ownerState: TunOwnerState,
    val globalTunFdPresent: Boolean,
    val currentInstancePresent: Boolean,
    val appVpnNetworkPresent: Boolean,
    val tunInterfaceUp: Boolean,
    val reason: String,
) {
    /**
     * An instance left over from teardown: no global fd, no kernel VPN trace, and the owner is not
     * Starting or Running.
     */
    val isTeardownInstanceResidual: Boolean
        get() = currentInstancePresent &&
            !globalTunFdPresent &&
            !hasKernelVpnResidual &&
            (
                ownerState == TunOwnerState.Stopping ||
                    ownerState == TunOwnerState.ForceClosing ||
                    ownerState == TunOwnerState.ZombieSuspected ||
                    ownerState == TunOwnerState.None
                )

    /**
     * A residual instance from teardown does not count as a live handle, so it cannot block a stop
     * from being verified.
     */
    val hasRuntimeHandle: Boolean
        get() = globalTunFdPresent || (currentInstancePresent && !isTeardownInstanceResidual)

    /**
     * Either the app VPN network or a TUN interface that is still up counts as a kernel residual.
     */
    val hasKernelVpnResidual: Boolean
        get() = appVpnNetworkPresent || tunInterfaceUp

    // Verified only when no runtime handle and no kernel VPN residual is visible.
    val isStoppedVerified: Boolean
        get() = !hasRuntimeHandle && !hasKernelVpnResidual

    // No runtime handle is visible; a kernel VPN residual may remain.
    val isSoftStoppedVerified: Boolean
        get() = !hasRuntimeHandle

    /**
     * A new runtime may start only after a full stop is verified; a soft stop is not enough.
     */
    val canStartNewRuntime: Boolean
        get() = isStoppedVerified

    fun summary(): String =
        "gen=${generation.value}, owner=$ownerState, globalFd=$globalTunFdPresent, " +
            "instance=$currentInstancePresent, teardownResidual=$isTeardownInstanceResidual, " +
            "appVpnNetwork=$appVpnNetworkPresent, tunUp=$tunInterfaceUp, reason=$reason"
}
