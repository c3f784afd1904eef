/*
 * Stops BoxService after an unwanted restart; an Exception from the stop is logged with its
 * message, not rethrown.
 */
package pro.dradedex.app.service

import io.sentry.android.core.SentryLogcatAdapter

suspend fun stopUnwantedServiceRestart() {
    // Stop the unwanted service restart
    try {
        io.nekohasekai.sfa.bg.BoxService.stop()
    } catch (e: Exception) {
        SentryLogcatAdapter.e("DradeDex.VpnConnMgr", "Failed to stop unwanted service restart: ${e.message}")
    }
}
