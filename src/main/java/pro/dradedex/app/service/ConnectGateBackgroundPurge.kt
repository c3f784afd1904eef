package pro.dradedex.app.service

import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

// On connect-gate pause: run the bounded background purge and ALWAYS call
// releaseKernelReconnectHold, however the purge exits (cancel, throw, normal
// return). The purge is bounded by a 32s wall timeout.
internal suspend fun VpnConnectionManager.connectGateBackgroundPurge(reason: String) {
    var clean = false
    try {
        val completed = withTimeoutOrNull(32_000L) {
            // clean is written inside the block, so after a timeout it may hold nothing useful and
            // is forced to false below.
            clean = purgeConnectGateBackgroundBounded(reason)
        }
        // A null result means the 32s limit fired, since the block itself returns Unit.
        if (completed == null) {
            SentryLogcatAdapter.e(
                "DradeDex.VpnConnMgr",
                "[CONNECT_GATE_PAUSED] hold wall timeout reason=$reason maxWallMs=32000",
            )
            clean = false
        }
    } catch (e: CancellationException) {
        // Structured concurrency: rethrow; the hold is still released in finally.
        throw e
    } catch (e: Throwable) {
        SentryLogcatAdapter.w("DradeDex.VpnConnMgr", "scheduleConnectGateBackgroundPurge failed: reason=$reason ${e.message}")
    } finally {
        // Cleared before releasing the hold so the job field never points at a finished purge.
        connectGateBackgroundPurgeJob = null
        // Runs on every exit path; clean stays false unless the purge returned within the limit.
        releaseKernelReconnectHold(clean, reason)
    }
}
