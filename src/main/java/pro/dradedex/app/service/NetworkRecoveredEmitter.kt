package pro.dradedex.app.service

/**
 * Emits Connected event after network recovery.
 */
internal suspend fun VpnConnectionManager.emitNetworkRecovered() {
    // This only emits the event; it does not change the VPN state.
    _connectionEvents.emit(ConnectionEvent.Connected)
}
