package pro.dradedex.app.service

import android.util.Log
import io.sentry.SentryLevel
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.service.statemachine.VpnEvent
import pro.dradedex.app.util.SentryReporter

// Post-handover transport probe.
//
// Two-pass on failure: a soft probe OK only kicks urltest (tunnel is kept);
// on failure, 5s later a confirm probe restarts the tunnel only if it also fails.
// Within 60s of the previous silent restart the failure is forwarded as
// HandoverProbeCooldown instead of scheduling another restart.
// ─────────────────────────────────────────────────────────────────────────────

internal suspend fun VpnConnectionManager.handoverPostProbe(probeGeneration: Long) {
    try {
        delay(3_000)
        // A newer handover bumps handoverProbeGeneration, so a stale probe exits here instead of
        // acting on a tunnel it no longer describes.
        if (probeGeneration != handoverProbeGeneration.get()) return
        // Probing only makes sense on a connected tunnel; any other state means another path
        // already owns recovery.
        if (_vpnState.value !is VpnState.Connected) return
        val probeOk = runDataPlaneProbe("handover")
        if (probeOk) {
            // Soft probe OK — only re-run urltest within the proxy group.
            Log.i("DradeDex.VpnConnMgr", "[HANDOVER] soft probe OK — kicking urltest for Layer B")
            forceUrlTestReprobe("proxy")
            return
        }

        // Forward the data-plane loss, then wait 5s before confirming.
        clearDataPlaneProof("handover_transport_probe_fail")
        dispatchVpnEvent(
            VpnEvent.DataPlaneLost("handover_probe", connectionGeneration),
            source = "handover_probe",
        )
        SentryLogcatAdapter.w("DradeDex.VpnConnMgr", "[HANDOVER] Probe failed — waiting for confirmation before reconnect")
        delay(5_000)
        // Both guards are rechecked after the 5s wait because a new handover or a state change may
        // have happened meanwhile.
        if (probeGeneration != handoverProbeGeneration.get()) return
        if (_vpnState.value !is VpnState.Connected) return
        val confirmOk = runDataPlaneProbe("handover-confirm")
        if (!confirmOk) {
            dispatchVpnEvent(
                VpnEvent.DataPlaneLost("handover_confirm_failed", connectionGeneration),
                source = "handover_probe",
            )
            // With no current server there is nothing to restart, so only the DataPlaneLost event
            // above is sent.
            val server = _currentServer.value ?: return
            // Cooldown-gate the silent restart: inside the 60s window after the
            // previous restart, dispatch HandoverProbeCooldown instead.
            val now = System.currentTimeMillis()
            // With lastHandoverProbeRestartAt at 0 the difference is huge, so the first failure
            // always restarts; e.g. a failure 40s after a restart is gated, one at 70s restarts.
            if ((now - lastHandoverProbeRestartAt) < 60_000L) {
                SentryLogcatAdapter.w("DradeDex.VpnConnMgr", "[HANDOVER] Confirm probe failed but restart is cooling down — pivot Reconnecting")
                SentryReporter.addBreadcrumb(
                    "network",
                    "handover_probe_confirm_failed_cooldown",
                    mapOf("protocol" to server.protocol, "geo" to server.countryCode),
                    SentryLevel.WARNING,
                )
                dispatchVpnEvent(
                    VpnEvent.HandoverProbeCooldown(
                        server = server,
                        connectedAt = VpnStateTransitions.preserveConnectedAt(_vpnState.value, connectionTime),
                        reason = "Handover recovery",
                    ),
                    "handover_probe_cooldown",
                    "sensor/handover_probe_cooldown",
                    connectionGeneration,
                )
                return
            }
            // Stamped before scheduling so a confirm failure arriving during the restart falls
            // inside the window.
            lastHandoverProbeRestartAt = now
            SentryLogcatAdapter.w("DradeDex.VpnConnMgr", "[HANDOVER] Confirmed probe failure — silent reconnect")
            SentryReporter.addBreadcrumb(
                "network",
                "handover_probe_confirm_failed_silent_reconnect",
                mapOf("protocol" to server.protocol, "geo" to server.countryCode),
                SentryLevel.WARNING,
            )
            scheduleTunnelRestartPreservingIntent(server, "confirmed handover probe failure")
            return
        }
        // Confirm probe OK → keep the tunnel and only re-run urltest.
        Log.i("DradeDex.VpnConnMgr", "[HANDOVER] Confirm soft probe OK — kicking urltest (keep tunnel)")
        forceUrlTestReprobe("proxy")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        SentryLogcatAdapter.w("DradeDex.VpnConnMgr", "[HANDOVER] Post-handover probe error: ${e.message}")
    }
}
