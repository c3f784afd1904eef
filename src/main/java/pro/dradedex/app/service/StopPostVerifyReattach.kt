package pro.dradedex.app.service

import io.sentry.android.core.SentryLogcatAdapter

suspend fun stopPostVerifyReattach() {
    // Stop the service started by the post-verify reattach; a failure is only logged.
    try {
        // Only Exception is caught, so an Error from stop still reaches the caller.
        io.nekohasekai.sfa.bg.BoxService.stop()
    } catch (e: Exception) {
        SentryLogcatAdapter.e("DradeDex.VpnConnMgr", "Failed to stop post-verify reattach: ${e.message}")
    }
}
