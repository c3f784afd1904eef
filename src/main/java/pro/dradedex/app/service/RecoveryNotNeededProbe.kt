/*
 * Runs a data-plane probe tagged recovery_not_needed, skipped unless the state is Connected.
 */
package pro.dradedex.app.service

import pro.dradedex.app.domain.model.VpnState

private suspend fun VpnConnectionManager.probeAfterRecoveryNotNeeded() {
    if (_vpnState.value is VpnState.Connected) runDataPlaneProbe("recovery_not_needed")
}
