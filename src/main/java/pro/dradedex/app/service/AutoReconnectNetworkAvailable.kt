/*
 * Reacts to the network coming back by deciding whether to reconnect, defer or stand down. It
 * first honours the persisted user intent and any kernel reconnect hold. It then dismisses the
 * safety-net when a connect or an active reconnect already owns the path. Otherwise it publishes a
 * Reconnecting state and calls connect with internalReconnectInProgress raised. A failure goes
 * first to the transient pivot, then to a synchronous paused publish while intent is still on, and
 * only after that to the fail-closed error event.
 */
package pro.dradedex.app.service

import android.util.Log
import io.nekohasekai.sfa.database.Settings
import io.sentry.android.core.SentryLogcatAdapter
import pro.dradedex.app.domain.model.VpnError
import pro.dradedex.app.domain.model.VpnPauseReason
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.service.statemachine.VpnEvent

internal suspend fun VpnConnectionManager.onAutoReconnectNetworkAvailable() {
    if (!Settings.vpnIntendedOn) {
        Log.d("DradeDex.VpnConnMgr", "[AUTO-RECONNECT] vpnIntendedOn=false (user disconnected), skipping")
        return
    }
    // While the kernel hold is active nothing connects here. A paused Reconnecting state still
    // gets its durable recovery rearmed so it is not left idle until the hold lifts.
    if (isKernelReconnectBlocked()) {
        SentryLogcatAdapter.w(
            "DradeDex.VpnConnMgr",
            "[AUTO-RECONNECT] deferred \u2014 [CONNECT_GATE_PAUSED] hold active",
        )
        val paused = _vpnState.value as? VpnState.Reconnecting
        if (paused != null && paused.isPaused) {
            rearmPausedDurableRecoveryAfterWallSkip("auto_reconnect_kernel_defer")
            val rearmJob = pauseStaleRearmJob
            // The expression `rearmJob?.isActive != true` is true both when there is no job and
            // when the job has finished. A watchdog is scheduled only if the pause reason is
            // eligible for the noNetwork flag.
            if (rearmJob?.isActive != true && paused.pauseReason.isStaleRearmEligible(paused.noNetwork)) {
                schedulePauseStaleRearmWatchdog(paused.pauseReason, paused.noNetwork)
            }
        }
        return
    }
    val state = _vpnState.value
    if (state is VpnState.Connected) {
        Log.i("DradeDex.VpnConnMgr", "[AUTO-RECONNECT] already Connected — dismissing leftover safety-net")
        dismissAutoReconnectSafetyNet("already_connected")
        return
    }
    if (state is VpnState.Connecting) {
        Log.i("DradeDex.VpnConnMgr", "[AUTO-RECONNECT] Connecting in flight — dismissing duplicate safety-net")
        dismissAutoReconnectSafetyNet("connecting_in_flight")
        return
    }
    // An unpaused Reconnecting state always defers.
    if (state is VpnState.Reconnecting && !state.isPaused) {
        Log.i("DradeDex.VpnConnMgr", "[AUTO-RECONNECT] active reconnect owns path — dismissing duplicate")
        dismissAutoReconnectSafetyNet("active_reconnect")
        return
    }
    val reconnectJob = connectJob
    // A paused state defers only while connectJob is still running. Otherwise it falls through and
    // reconnects below.
    if (state is VpnState.Reconnecting && state.isPaused && reconnectJob?.isActive == true) {
        Log.i("DradeDex.VpnConnMgr", "[AUTO-RECONNECT] active reconnect owns path — dismissing duplicate")
        dismissAutoReconnectSafetyNet("active_reconnect")
        return
    }
    // With no server, recovery stays paused while intent holds. Only an active cancellation or the
    // user-off latch leads to Disconnected with the session marked not alive.
    val server =
        getCurrentOrStateServer() ?: run {
            SentryLogcatAdapter.w(
                "DradeDex.VpnConnMgr",
                "[AUTO-RECONNECT] No server to reconnect to — arm durable recovery (no Disconnected)",
            )
            if (!connectionCancelled && !userOffLatch) {
                projectPausedRecoveryWhileIntentOn(
                    reason = "auto_reconnect_no_server",
                    fallbackReason = VpnPauseReason.TRANSIENT_CONNECT,
                    transitionToPersisted = false,
                )
                return
            }
            Settings.vpnSessionAlive = false
            applyNetworkRecoveryVpnState(VpnState.Disconnected, "auto_reconnect_no_server")
            return
        }
    try {
        proactivelyHealKernelResidualIfPresent("auto_reconnect_pre")
        val reconnectingState = _vpnState.value as? VpnState.Reconnecting
        // The attempt count and timing of an existing Reconnecting state are kept. For example, a
        // paused state at attempt 3 stays at attempt 3 with its original since. From any other
        // state the attempt is 1 and since is now, and connectedAt falls back to connectionTime.
        applyNetworkRecoveryVpnState(
            VpnState.Reconnecting(
                server,
                reconnectingState?.since ?: System.currentTimeMillis(),
                reconnectingState?.attempt ?: 1,
                "Network restored, reconnecting...",
                false,
                reconnectingState?.connectedAt ?: connectionTime,
                false,
            ),
            "auto_reconnect_network_available",
        )
        // These flags are cleared so that leftovers from an earlier stop, cancel or failed
        // discovery are not carried into this connect.
        stopRequested.set(false)
        discoveryFailed = false
        connectionCancelled = false
        connectingTunFootprintSinceMs = 0L
        connectingTunnelStuckStartedAtMs = 0L
        internalReconnectInProgress = true
        // The finally block drops the flag even when connect throws, before the catch below runs.
        try {
            connect(server)
        } finally {
            internalReconnectInProgress = false
        }
        // This is reached only when connect returns without throwing.
        networkRecovery.resetRecoveryAttempt()
    } catch (e: Exception) {
        SentryLogcatAdapter.e("DradeDex.VpnConnMgr", "[AUTO-RECONNECT] Failed: ${e.message}")
        val err = VpnError.DiscoveryFailed(e.message ?: "Auto-reconnect failed")
        // When the pivot accepts the error as transient, nothing else happens here.
        if (pivotToPausedRecoveryIfTransient(server, err, "auto-reconnect catch")) {
            return
        }
        if (Settings.vpnIntendedOn && !userOffLatch) {
            // Pivot refused while the user still wants the VPN on:
            // clear the latch and publish the paused state synchronously.
            clearSpuriousConnectionCancelledForSystemAbort("auto_reconnect_failed")
            val noNet = !isNetworkAvailable()
            SentryLogcatAdapter.w(
                "DradeDex.VpnConnMgr",
                "[AUTO-RECONNECT] pivot refused under intent ON — sync publishPaused",
            )
            publishPausedReconnectStateAfterTeardown(
                server = server,
                noNetwork = noNet,
                skipProactiveHeal = true,
                pauseReason = VpnPauseReason.TRANSIENT_CONNECT,
                reasonTag = "auto_reconnect_failed",
            )
            return
        }
        // This is reached only when intent is off or the user-off latch is set. The error is then
        // applied to the intent and dispatched as a fail-closed event tagged with the current
        // generation.
        applyIntentForTerminalError(err, err.code)
        dispatchVpnEvent(
            VpnEvent.ErrorPathFailclosed(
                detail = "auto_reconnect_failed",
                error = err,
                server = server,
            ),
            "auto_reconnect_failed",
            "sensor/error_path_failclosed",
            connectionGeneration,
        )
        _connectionEvents.emit(ConnectionEvent.Error(e.message ?: "Auto-reconnect failed"))
    }
}
