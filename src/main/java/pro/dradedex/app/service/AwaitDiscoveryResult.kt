package pro.dradedex.app.service

suspend fun VpnConnectionManager.awaitDiscoveryResult(): VpnConnectionManager.DiscoveryResult {
    // Wait on the discovery signal, with no timeout.
    return discoverySignal.await()
}
