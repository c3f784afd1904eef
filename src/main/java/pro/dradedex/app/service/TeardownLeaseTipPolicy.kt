package pro.dradedex.app.service

/**
 * Чистое решение «это закрытие tun — teardown tip, а не наш connect».
 * Без Android-зависимостей.
 */
object TeardownLeaseTipPolicy {
    /**
     * @param leaseOrHealGraceActive [TeardownLeaseCoordinator] в окне lease или heal-grace
     * @param hasRuntimeHandle есть ли живой runtime handle в процессе
     * @param tunInterfaceUp tun поднят
     * @param appVpnNetworkPresent есть ли VPN-сеть приложения
     * @param ownerState состояние владельца tun
     */
    fun isTipFootprint(
        leaseOrHealGraceActive: Boolean,
        hasRuntimeHandle: Boolean,
        tunInterfaceUp: Boolean,
        appVpnNetworkPresent: Boolean,
        ownerState: TunOwnerState,
    ): Boolean {
        // Callers outside a lease or heal window always get false regardless of the tun state.
        if (!leaseOrHealGraceActive) return false
        // Без handle tip только при поднятом tun и владельце в стадии остановки/зомби.
        val serviceTipNoHandle = !hasRuntimeHandle &&
            tunInterfaceUp &&
            (ownerState == TunOwnerState.Stopping ||
                ownerState == TunOwnerState.ZombieSuspected ||
                ownerState == TunOwnerState.ForceClosing)
        // С живым handle tip при наличии tun или VPN-сети и активном/останавливаемом владельце.
        val serviceTipLiveHandle = hasRuntimeHandle &&
            (tunInterfaceUp || appVpnNetworkPresent) &&
            (ownerState == TunOwnerState.Running ||
                ownerState == TunOwnerState.Stopping ||
                ownerState == TunOwnerState.ForceClosing ||
                ownerState == TunOwnerState.ZombieSuspected)
        return serviceTipNoHandle || serviceTipLiveHandle
    }
}
