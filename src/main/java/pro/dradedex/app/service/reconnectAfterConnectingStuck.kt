/*
 * Publishes the paused-reconnect state after a stuck connect, flagging noNetwork when no network
 * is available and skipping proactive heal.
 */
package pro.dradedex.app.service

import pro.dradedex.app.domain.model.Server

internal suspend fun VpnConnectionManager.reconnectAfterConnectingStuck(
    server: Server,
    reason: String,
) {
    val pausedByNetwork = !isNetworkAvailable()
    publishPausedReconnectStateAfterTeardown(
        server = server,
        noNetwork = pausedByNetwork,
        skipProactiveHeal = true,
        reasonTag = "connecting_stuck/$reason",
    )
}
