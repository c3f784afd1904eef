/*
 * Two seconds after a service status change, registers the permanent network-recovery callback,
 * but only if the VPN state is Connected by then.
 */
package pro.dradedex.app.service

import kotlinx.coroutines.delay
import pro.dradedex.app.domain.model.VpnState

private class ServiceStatusChangedCoroutine(
    private val manager: VpnConnectionManager,
) {
    @Suppress("ktlint:standard:context-receiver-wrapping")
    suspend fun run() {
        delay(2000)
        if (manager._vpnState.value is VpnState.Connected) {
            manager.networkRecovery.registerPermanentCallback()
        }
    }
}
