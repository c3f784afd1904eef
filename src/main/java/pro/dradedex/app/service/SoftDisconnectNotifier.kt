package pro.dradedex.app.service

import io.sentry.android.core.SentryLogcatAdapter

import java.util.concurrent.CancellationException

/**
 * Soft disconnect -- notify the server that this device disconnected.
 * Failures other than cancellation are only logged.
 */
internal class SoftDisconnectNotifier(
    private val manager: VpnConnectionManager,
    private val devId: String
) {
    suspend operator fun invoke(): Result<Unit> =
        runCatching {
            manager.api.disconnectDevice(devId)
        }.onFailure { e ->
            if (e is CancellationException) throw e
            SentryLogcatAdapter.w("DradeDex.VpnConnMgr", "disconnect: soft-disconnect notify failed: ${e.message}")
        }
}
