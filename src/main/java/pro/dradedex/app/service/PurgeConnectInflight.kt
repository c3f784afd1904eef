package pro.dradedex.app.service

import io.sentry.android.core.SentryLogcatAdapter

suspend fun VpnConnectionManager.purgeConnectInflight() {
    // Service stopped while a connect was in flight: purge the kernel residual.
    // A failed purge is only logged, never thrown.
    try {
        purgeConnectFailureKernelResidualFast("service_stopped/connect_inflight")
    } catch (e: Throwable) {
        SentryLogcatAdapter.w("DradeDex.VpnConnMgr", "service_stopped/connect_inflight purge failed: ${e.message}")
    }
}
