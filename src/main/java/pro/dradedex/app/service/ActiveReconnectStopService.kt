package pro.dradedex.app.service

import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.database.Settings

/** Cancels the connect job and stops the sing-box service for an active reconnect. */
internal suspend fun VpnConnectionManager.stopServiceForActiveReconnect() {
    connectionCancelled = true
    connectJob?.cancel()
    connectJob = null

    // Stopping is skipped when the service is already Stopped; startedByUser is cleared first so
    // the stop reads as not user-initiated.
    if (lastKnownStatus != Status.Stopped) {
        Settings.startedByUser = false
        BoxService.stop()
        // Waits at most 3 s for the service to stop.
        waitForServiceStop(3000L)
    }
    lastDisconnectTimestamp = System.currentTimeMillis()
}
