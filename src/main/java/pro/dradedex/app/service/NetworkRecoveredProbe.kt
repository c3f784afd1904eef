/*
 * Runs a data-plane probe tagged network_recovered only while the state is Connected.
 */
package pro.dradedex.app.service

import pro.dradedex.app.domain.model.VpnState

private suspend fun VpnConnectionManager.probeAfterNetworkRecovered() {
    if (_vpnState.value is VpnState.Connected) runDataPlaneProbe("network_recovered")
}
