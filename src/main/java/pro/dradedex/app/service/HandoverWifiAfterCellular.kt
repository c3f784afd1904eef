package pro.dradedex.app.service

import android.net.Network
import pro.dradedex.app.domain.model.VpnState

/**
 * Network restored during cellular handover degrade.
 * Reconnect with new network reference.
 */

private suspend fun VpnConnectionManager.handoverWifiAfterCellular(network: Network, interfaceName: String, currentState: VpnState) {
        // Passes the new network reference on, so the reconnect binds to the restored network.
        runHandoverWifiAfterCellularDegrade(network, interfaceName, currentState)
}
