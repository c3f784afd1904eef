/*
 * Publishes the paused reconnect state for the current server, passing the noNetwork flag through.
 */
package pro.dradedex.app.service

private suspend fun VpnConnectionManager.pauseAfterRecoveryTimeout(noNetwork: Boolean) {
    val server = _currentServer.value
    publishPausedReconnectStateAfterTeardown(server, noNetwork)
}
