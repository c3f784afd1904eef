/*
 * Passes a stuck connecting-with-tunnel report to the connection manager, tagged by source.
 */
package pro.dradedex.app.ui.home

internal fun connectingTunWatchdog(model: HomeViewModel) {
    model.vpnConnectionManager.reportConnectingOrphanTunStuck("watchdog/connecting_tun")
}
