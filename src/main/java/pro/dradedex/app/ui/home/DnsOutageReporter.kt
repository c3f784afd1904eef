/*
 * Logs a degraded DNS path for the given source and VPN state, then reports it to the connection
 * manager. Any throwable from either step is caught and logged as a warning instead of being
 * rethrown.
 */
package pro.dradedex.app.ui.home

import io.sentry.android.core.SentryLogcatAdapter
import pro.dradedex.app.domain.model.VpnState

internal class DnsOutageReporter(
    private val source: String,
    private val state: VpnState,
    private val viewModel: HomeViewModel,
) {
    suspend operator fun invoke() {
        try {
            // Report the degraded DNS path without forcing a disconnect
            SentryLogcatAdapter.e(
                "DradeDex.HomeVM",
                "[DNS-EMERGENCY] onDnsPathDegraded (source=$source, state=$state) — no forceDisconnect",
            )
            // Only the source is passed on; the state appears just in the log line.
            viewModel.vpnConnectionManager.onDnsPathDegraded(source)
        } catch (e: Throwable) {
            SentryLogcatAdapter.w(
                "DradeDex.HomeVM",
                "[DNS-EMERGENCY] onDnsPathDegraded failed: ${e.message}",
            )
        }
    }
}
