/*
 * Forwards log lines to the manager's log message handler and updates the connected flag only for
 * the active client generation.
 */
package pro.dradedex.app.service

import android.util.Log

import io.nekohasekai.sfa.utils.CommandClient

/** Log stream handler that forwards CommandServer log lines to the manager's log message handler. */
internal class LogCommandHandler(
    private val clientGeneration: Long,
    private val manager: VpnConnectionManager,
) : CommandClient.Handler {

    override fun onConnected() {
        // A newer client may have replaced this one, so a stale connect callback must not set
        // logClientConnected.
        if (clientGeneration != manager.activeLogClientGeneration) {
            Log.d("DradeDex.VpnConnMgr", "[NET] Ignoring stale LogClient connected callback gen=$clientGeneration active=${manager.activeLogClientGeneration}")
            return
        }
        manager.logClientConnected = true
        Log.d("DradeDex.VpnConnMgr", "[NET] LogClient connected to CommandServer gen=$clientGeneration")
    }

    override fun onDisconnected() {
        manager.handleLogClientDisconnected(clientGeneration)
    }

    override fun appendLogs(message: List<String>) {
        manager.logMessageHandler.appendLogs(message)
    }
}
