package pro.dradedex.app.ui.home

/**
 * Uses the same abort path as the PREPARING watchdog, told apart only by its reason tag.
 */
internal fun connectingNoTunWatchdog(model: HomeViewModel) {
    // Abort a connect that stalled in CONNECTING without a tunnel up.
    model.vpnConnectionManager.abortStuckPreparingConnect("watchdog/connecting_no_tun")
}
