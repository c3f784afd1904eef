package pro.dradedex.app.service

/** Emits the Connected connection event. */
internal suspend fun VpnConnectionManager.emitConnectedEvent() {
    // Emit suspends the caller when the flow cannot take the event right away.
    _connectionEvents.emit(ConnectionEvent.Connected)
}
