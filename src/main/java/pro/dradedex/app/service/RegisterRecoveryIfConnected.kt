package pro.dradedex.app.service

import kotlinx.coroutines.delay
import pro.dradedex.app.domain.model.VpnState

suspend fun VpnConnectionManager.registerRecoveryIfConnected() {
    // Register the permanent network recovery callback
    delay(2000) // Wait a bit before registering callback
    // Only register if we're still connected
    if (_vpnState.value is VpnState.Connected) {
        networkRecovery.registerPermanentCallback()
    }
}
