/*
 * Stops the running connection before a forced reconnect, waiting up to 5 s for the service to
 * stop, then wipes credentials off the main thread and records the disconnect time.
 */
package pro.dradedex.app.service

import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.database.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cancels the connect and failover jobs, stops the service and clears credentials.
 */
internal suspend fun VpnConnectionManager.forceReconnectTeardown() {
    connectionCancelled = true
    connectJob?.cancel()
    connectJob = null
    failoverJob?.cancel()
    failoverJob = null

    // Skipped when already stopped, so there is no redundant stop or wait.
    if (lastKnownStatus != Status.Stopped) {
        Settings.startedByUser = false
        BoxService.stop()
        waitForServiceStop(5000L)
    }

    withContext(Dispatchers.IO) {
        clearReconnectCredentials()
    }
    lastDisconnectTimestamp = System.currentTimeMillis()
}
