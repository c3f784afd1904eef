/*
 * Cancels the toggle's VPN session: it logs by current state, asks the manager to disconnect, and,
 * if the cancel started with a live tunnel, polls the kernel footprint every 250 ms for up to 7 s.
 * A tunnel that outlives that window is escalated to a forced user-off disconnect.
 */
package pro.dradedex.app.ui.home

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.util.SentryReporter

private fun HomeViewModel.tunStillUp(): Boolean =
    vpnConnectionManager.isKernelFootprintLive()

internal suspend fun CoroutineScope.cancelToggleConnection(
    model: HomeViewModel,
    currentState: VpnState,
    cancellingFromActiveTun: Boolean,
) {
    fun tunStillUp() = model.tunStillUp()

    try {
        when (currentState) {
            is VpnState.Connected -> {
                Log.d("DradeDex.HomeVM", "Disconnecting from ${currentState.server?.name}...")
            }
            is VpnState.Connecting -> {
                SentryLogcatAdapter.w("DradeDex.HomeVM", "Cancelling connection in progress...")
            }
            is VpnState.Reconnecting -> {
                SentryLogcatAdapter.w("DradeDex.HomeVM", "Cancelling reconnection in progress...")
            }
            else -> Unit
        }
        model.vpnConnectionManager.disconnect()

        if (cancellingFromActiveTun) {
            // Poll until the tunnel is gone; null means it outlived the timeout.
            val tunProbe = withTimeoutOrNull(7_000L) {
                while (isActive && tunStillUp()) {
                    delay(250)
                }
                true
            }
            // A null probe means the timeout fired; rechecking tunStillUp avoids escalating when
            // the tunnel dropped right at the deadline.
            if (tunProbe == null && tunStillUp()) {
                SentryLogcatAdapter.e(
                    "DradeDex.HomeVM",
                    "toggleConnection() cancel: tun still active 7000ms after " +
                        "disconnect() — escalating to forceDisconnect (fail-open)",
                )
                SentryReporter.addBreadcrumb(
                    "vpn.disconnect",
                    "cancel: auto fail-open forceDisconnect (tun still up)",
                )
                // Failures of the forced disconnect are swallowed, so the cancel still returns
                // normally.
                runCatching { model.vpnConnectionManager.forceDisconnectUserOff() }
            }
        }
    } finally {
        // Runs on every exit, including coroutine cancellation, so the toggle never leaves the
        // in-progress flag set.
        model.connectInProgressFlag = false
    }
}
