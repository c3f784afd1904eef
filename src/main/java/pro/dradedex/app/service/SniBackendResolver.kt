/*
 * Resolves the SNI domain to an address and records it in the handler's backend snapshot, but only
 * if no newer connection generation has started. The snapshot is published only when the handler
 * says it should be displayed. Any lookup failure is logged and otherwise ignored.
 */
package pro.dradedex.app.service

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import java.net.InetAddress

internal fun VpnConnectionManager.resolveSniBackend(
    sniDomain: String,
    capturedGen: Long,
    snapshot: VpnConnectionManager.BackendSnapshot,
    handler: LogMessageHandler,
) {
    try {
        // getByName performs a blocking lookup and returns a single address. An unknown host
        // throws, and the exception lands in the catch below.
        val addrs = InetAddress.getByName(sniDomain)
        val resolved = addrs.hostAddress
        // Ignore the result if a newer connection has started meanwhile.
        if (resolved != null && connectionGeneration == capturedGen) {
            // The copy keeps the other fields of the captured snapshot and replaces only the
            // address, the FQDN and the update time.
            val snapshot = snapshot.copy(address = resolved, fqdn = sniDomain, updatedAtMs = System.currentTimeMillis())
            handler.rememberBackendSnapshot(snapshot)
            if (handler.shouldDisplayBackendSnapshot(snapshot)) {
                Log.i("DradeDex.VpnConnMgr", "[GATEWAY] Real backend IP resolved: $sniDomain \u2192 $resolved")
                handler.publishBackendSnapshot(snapshot, "gateway SNI resolved")
            }
        }
    } catch (e: Exception) {
        SentryLogcatAdapter.w("DradeDex.VpnConnMgr", "[GATEWAY] Failed to resolve SNI domain $sniDomain: ${e.message}")
    }
}
