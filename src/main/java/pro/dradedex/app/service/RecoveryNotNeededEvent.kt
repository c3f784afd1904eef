/*
 * Emits ConnectionEvent.Connected to the manager's connection event stream for its collectors.
 */
package pro.dradedex.app.service

private suspend fun VpnConnectionManager.emitConnectedEvent() {
    _connectionEvents.emit(ConnectionEvent.Connected)
}
