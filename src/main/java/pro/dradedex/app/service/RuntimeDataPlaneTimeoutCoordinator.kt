/*
 * Detects bursts of runtime data-plane timeouts and runs a staged recovery: a URLTest reprobe with
 * a sensor and probe check, then a budgeted tunnel restart, then a terminal stop.
 * handleRuntimeDataPlaneTimeout counts timeouts in a sliding window. When a storm gets past the
 * cooldown and the single-job guard, it launches recoverFromRuntimeDataPlaneTimeout on the IO
 * dispatcher. That method reports recovery, schedules a restart through the Host, or calls
 * stopAfterRuntimeDataPlaneTimeout, which tears the service down and publishes paused recovery or
 * a fail-closed error. VPN state and side effects go through the Host, while the counter, heal
 * time, job handle and window live here.
 */
package pro.dradedex.app.service

import android.content.Context
import android.util.Log
import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.database.Settings
import io.sentry.SentryLevel
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import io.nekohasekai.sfa.BuildConfig
import pro.dradedex.app.bg.VpnReconnectWorker
import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.domain.model.VpnError
import pro.dradedex.app.domain.model.VpnPauseReason
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.service.observability.SwitchObservability
import pro.dradedex.app.service.statemachine.VpnEvent
import pro.dradedex.app.util.SentryReporter

/**
 * Runtime data-plane timeout storm coordinator.
 *
 * Owns storm accumulation, heal orchestration, tunnel restart, and terminal stop.
 */
internal class RuntimeDataPlaneTimeoutCoordinator(
    private val context: Context,
    private val scope: CoroutineScope,
    private val connectionLogger: ConnectionLogger,
    private val host: Host
) {
    /**
     * State reads and side effects supplied by the caller; every gate and state change in this
     * class reads or writes through these callbacks.
     */
    interface Host {
        fun vpnState(): VpnState
        fun connectionCancelled(): Boolean
        fun stopRequested(): AtomicBoolean
        fun switchInProgress(): Boolean
        fun internalReconnectInProgress(): Boolean
        fun isGeoSwitch(): Boolean
        fun preserveConnectedAtOrNow(): Long
        fun connectionGeneration(): Long

        fun currentServerOrNull(): Server?
        fun getCurrentOrStateServer(): Server?
        fun currentSelectedOutbound(): String?
        fun dualProtocolEnabledOrFalse(): Boolean
        fun hasValidatedPhysicalNetwork(): Boolean
        fun isNetworkAvailable(): Boolean
        fun userOffLatch(): Boolean
        fun dispatchVpnEvent(event: VpnEvent, context: String, source: String, generation: Long): Boolean
        fun applyReconnectEscalation(next: VpnState, detail: String)
        suspend fun runDataPlaneProbe(reason: String): Boolean
        fun clearDataPlaneProof(reason: String)
        fun dataPlaneProof(): VpnConnectionManager.DataPlaneProof
        suspend fun forceUrlTestReprobe(groupTag: String): Boolean
        suspend fun publishPausedReconnectStateAfterTeardown(
            server: Server,
            noNetwork: Boolean,
            skipProactiveHeal: Boolean,
            pauseReason: VpnPauseReason,
            reasonTag: String
        )

        fun scheduleTunnelRestartPreservingIntent(server: Server, reason: String)
        fun startNetworkRecoveryMode()
        suspend fun emitConnectionEvent(event: ConnectionEvent)
        suspend fun waitForServiceStop(timeout: Long): Boolean
        fun clearSpuriousConnectionCancelledForSystemAbort(reason: String)
        fun pivotToPausedRecoveryIfTransient(server: Server, vpnError: VpnError?, reason: String): Boolean
        fun clearE2eLibboxStuckSilence()
        fun trackStateMachine(event: VpnEvent, context: String = "")
        fun failFastIfMainThread(operation: String)
    }

    /**
     * Restart count for the current storm episode; it only grows from the policy decision after a
     * failed heal and is zeroed by a budget reset, and the terminal error reports at least
     * RUNTIME_TIMEOUT_MAX_RESTART_ATTEMPTS from it.
     */
    @Volatile
    private var runtimeTimeoutRestartAttempts = 0
    /** Dev/QA: keep storm dispatch path until VPN disconnect even if restart budget is reset after heal. */
    @Volatile
    private var e2eRuntimeDpStormSessionActive = false
    /** [E2E_INJECT_DP_STORM] only — simulate persistent Layer B failure across heal+exhaustion. */
    @Volatile
    private var e2eForceLayerBUnrecoveredForHeal = false
    /**
     * Time of the last storm that launched a heal; 0 means none yet, which the cooldown check
     * treats as no cooldown at all.
     */
    @Volatile
    private var lastRuntimeTimeoutHealAt = 0L
    /**
     * Handle of the in-flight heal; storms are ignored while it is active, and the job nulls it in
     * its own finally block when it ends.
     */
    private var runtimeTimeoutHealJob: Job? = null
    /**
     * Timeout times in append order, so the oldest is at the front and pruning from the front
     * keeps only entries within RUNTIME_TIMEOUT_STORM_WINDOW_MS of the newest.
     */
    private val recentRuntimeTimeoutTimestamps = ArrayDeque<Long>()

    /**
     * Always empties the window; with resetRestartBudget it also zeroes the restart count and heal
     * time, so the next storm skips the cooldown because that check needs a positive
     * lastRuntimeTimeoutHealAt.
     */
    fun resetRuntimeDataPlaneTimeoutTracker(resetRestartBudget: Boolean = false) {
        recentRuntimeTimeoutTimestamps.clear()
        if (resetRestartBudget) {
            // Dev-only: keep storm dispatch path until disconnect (restart budget reset after heal).
            if (!BuildConfig.DEBUG || !e2eRuntimeDpStormSessionActive) {
                // In release builds BuildConfig.DEBUG is false, so a budget reset always reaches
                // this line.
                runtimeTimeoutRestartAttempts = 0
                lastRuntimeTimeoutHealAt = 0L
            }
        }
    }

    /**
     * Cancels any running heal, drops the handle and clears window, restart count and heal time in
     * one step.
     */
    fun cancelRuntimeDataPlaneHeal() {
        runtimeTimeoutHealJob?.cancel()
        runtimeTimeoutHealJob = null
        resetRuntimeDataPlaneTimeoutTracker(resetRestartBudget = true)
    }

    /** DEBUG — clears the injected Layer B failure latch of [E2E_INJECT_DP_STORM] on connect. */
    fun clearE2eForceLayerBUnrecoveredOnConnect() {
        // Guarded so release builds never touch the injection latch.
        if (BuildConfig.DEBUG) {
            e2eForceLayerBUnrecoveredForHeal = false
        }
    }

    /**
     * Clears both injection flags so the next session starts with normal storm and budget
     * accounting.
     */
    fun clearE2eStormFlagsOnDisconnect() {
        if (BuildConfig.DEBUG) {
            e2eForceLayerBUnrecoveredForHeal = false
            e2eRuntimeDpStormSessionActive = false
        }
    }

    /**
     * Called per timeout line; it is ignored unless the VPN is meant to be on, not stopping, and
     * Connected or Reconnecting outside a switch, geo switch or internal reconnect, so timeouts
     * during those transitions never enter the window.
     */
    fun handleRuntimeDataPlaneTimeout(msg: String) {
        val state = host.vpnState()
        if (host.connectionCancelled() ||
            !Settings.vpnIntendedOn ||
            host.stopRequested().get() ||
            (state !is VpnState.Connected && state !is VpnState.Reconnecting) ||
            (state is VpnState.Reconnecting && state.isSwitching) ||
            host.isGeoSwitch() ||
            host.switchInProgress() ||
            host.internalReconnectInProgress()
        ) {
            return
        }
        // Example: timeouts at 0, 5, 10 and 15 s leave four entries at 15 s and reach the
        // threshold of 4; a fifth at 25 s prunes the 0 s entry, which is older than 5 s, and still
        // leaves four.
        val now = System.currentTimeMillis()
        recentRuntimeTimeoutTimestamps.addLast(now)
        while (recentRuntimeTimeoutTimestamps.isNotEmpty() &&
            recentRuntimeTimeoutTimestamps.first() < now - RUNTIME_TIMEOUT_STORM_WINDOW_MS
        ) {
            recentRuntimeTimeoutTimestamps.removeFirst()
        }
        val sizeInWindow = recentRuntimeTimeoutTimestamps.size
        // Below the threshold nothing else happens; the timestamps stay for later calls.
        if (sizeInWindow < RUNTIME_TIMEOUT_STORM_THRESHOLD) {
            return
        }
        // Only one heal runs at a time; storms during it are dropped while their timestamps remain
        // in the window.
        if (runtimeTimeoutHealJob?.isActive == true) {
            return
        }
        // Continuing the example, a storm at 25 s after a heal at 15 s has 10 s elapsed, under the
        // 30 s cooldown, so it is only logged.
        val elapsed = now - lastRuntimeTimeoutHealAt
        if (lastRuntimeTimeoutHealAt > 0L && elapsed < RUNTIME_TIMEOUT_HEAL_COOLDOWN_MS) {
            Log.d(TAG, "[RUNTIME-DP] timeout storm suppressed by cooldown (${elapsed}ms)")
            return
        }
        // Stamped before the launch so any storm within the next 30 s is suppressed, including
        // while this heal runs.
        lastRuntimeTimeoutHealAt = now
        // Up to 220 characters of the ANSI-stripped line become the sample used in every report of
        // this cycle.
        val sample = SingBoxLogParser.stripAnsi(msg).take(220)
        val server = host.currentServerOrNull()
        SentryLogcatAdapter.w(
            TAG,
            "[RUNTIME-DP] Data-plane timeout storm: $sizeInWindow events in 20s, selected=${host.currentSelectedOutbound()}"
        )
        SentryReporter.captureMessageThrottled(
            "runtime_dp_timeout_storm",
            message = "runtime data-plane timeout storm",
            source = "VpnConnectionManager",
            tags = mapOf(
                "count" to sizeInWindow.toString(),
                "window_ms" to RUNTIME_TIMEOUT_STORM_WINDOW_MS.toString(),
                "state" to state.javaClass.simpleName,
                "selected_outbound" to (host.currentSelectedOutbound() ?: "unknown"),
                "server" to (server?.name ?: "unknown"),
                "geo" to (server?.countryCode ?: "unknown"),
                "physical_validated" to host.hasValidatedPhysicalNetwork().toString(),
                "sample" to sample
            ),
            level = SentryLevel.WARNING
        )
        // The heal runs on Dispatchers.IO; the finally block releases the single-job guard however
        // the heal ends, cancellation included.
        runtimeTimeoutHealJob = scope.launch(Dispatchers.IO) {
            try {
                recoverFromRuntimeDataPlaneTimeout(sample, sizeInWindow)
            } finally {
                runtimeTimeoutHealJob = null
            }
        }
    }

    /**
     * Re-checks intent and state because they may have changed before the job started; without a
     * server there is nothing to restart, so it returns silently.
     */
    suspend fun recoverFromRuntimeDataPlaneTimeout(sample: String, sampleCount: Int) {
        val server = host.getCurrentOrStateServer() ?: return
        if (host.connectionCancelled() || !Settings.vpnIntendedOn) {
            return
        }
        val state = host.vpnState()
        val wasConnected = state is VpnState.Connected
        if (!wasConnected && state !is VpnState.Reconnecting) {
            return
        }
        // A storm without a validated physical network is handled as a network problem: the tunnel
        // is left alone and network recovery mode takes over.
        if (!host.hasValidatedPhysicalNetwork()) {
            SentryLogcatAdapter.w(TAG, "[RUNTIME-DP] Physical network is not validated; entering network recovery")
            SentryReporter.captureMessageThrottled(
                "runtime_dp_timeout_storm",
                message = "runtime data-plane timeout with no validated physical network",
                source = "VpnConnectionManager",
                tags = mapOf(
                    "count" to sampleCount.toString(),
                    "sample" to sample,
                    "selected_outbound" to (host.currentSelectedOutbound() ?: "unknown")
                ),
                level = SentryLevel.WARNING
            )
            host.startNetworkRecoveryMode()
            return
        }
        connectionLogger.warning(
            null,
            "Tunnel traffic stalled",
            "Trying protocol recovery before tunnel restart"
        )
        // Taken before the proof is cleared, so only a proof recorded after this instant can count
        // as recovery below.
        val healStartMs = System.currentTimeMillis()
        // Clearing the proof keeps an older proof from passing the timestamp check.
        host.clearDataPlaneProof("runtime_data_plane_heal")
        // Only a Connected state is moved to Reconnecting, keeping its connectedAt; a Reconnecting
        // state is left as it is.
        if (wasConnected) {
            val preserve = host.preserveConnectedAtOrNow()
            host.applyReconnectEscalation(
                VpnState.Reconnecting(
                    server = server,
                    reason = "Restoring tunnel...",
                    connectedAt = preserve
                ),
                detail = "runtime_data_plane_heal"
            )
            host.trackStateMachine(
                VpnEvent.DataPlaneHealAttempt("runtime_data_plane_heal", host.connectionGeneration())
            )
        }
        // Read before the reprobe so a protocol switch shows up when compared with the value read
        // after the grace delay.
        val selectedBefore = host.currentSelectedOutbound()
        val dualProtocolEnabled = host.dualProtocolEnabledOrFalse()
        // Reprobes the "proxy" group; the returned flag only goes into the breadcrumb and does not
        // change the path taken.
        val reprobed = host.forceUrlTestReprobe("proxy")
        SentryReporter.addBreadcrumb(
            category = "runtime_data_plane",
            message = "urltest_reprobe_for_timeout_storm",
            data = mapOf(
                "forced" to reprobed.toString(),
                "before" to (selectedBefore ?: "unknown"),
                "dual_protocol" to dualProtocolEnabled.toString()
            ),
            level = SentryLevel.WARNING
        )
        // Gives the reprobe 3 s to settle; the delay is a suspension point where cancellation ends
        // the heal, and intent is re-checked right after.
        delay(RUNTIME_TIMEOUT_PROTOCOL_GRACE_MS)
        if (host.connectionCancelled() || !Settings.vpnIntendedOn) {
            return
        }
        val selectedAfter = host.currentSelectedOutbound()
        // Example: with dual protocol on and the selected tag changing between two different
        // values, the reason is "runtime-timeout-protocol-switch"; an unchanged or null selection
        // gives "runtime-timeout-reprobe".
        val restartReason = if (dualProtocolEnabled && selectedBefore != null && selectedAfter != null && selectedBefore != selectedAfter) {
            "runtime-timeout-protocol-switch"
        } else {
            "runtime-timeout-reprobe"
        }
        // Layer B healed? — a fresh URLTest proof from our own sensor
        // (recorded after heal start) counts as recovery.
        val sensorProof = host.dataPlaneProof()
        // Recovery needs both a proof at or after healStartMs and a source starting with
        // "urltest"; a fresh proof from any other source does not count.
        val sensorRecovered = sensorProof.lastProofAtMs >= healStartMs &&
            sensorProof.source.startsWith("urltest")
        // Always false in release builds; in debug the injection latch vetoes a real sensor
        // recovery so the restart and exhaustion paths can be exercised.
        val injectedLayerBUnrecovered = BuildConfig.DEBUG && e2eForceLayerBUnrecoveredForHeal
        if (injectedLayerBUnrecovered && sensorRecovered) {
            SentryLogcatAdapter.w(
                TAG,
                "[E2E_INJECT_DP_STORM] forcing Layer B unrecovered despite ${sensorProof.source}"
            )
        }
        val layerBRecovered = sensorRecovered && !injectedLayerBUnrecovered
        if (layerBRecovered) {
            Log.i(
                TAG,
                "[RUNTIME-DP] Data-plane recovered via Layer B (${sensorProof.source})"
            )
            connectionLogger.success(
                null,
                "Tunnel traffic recovered"
            )
            val preserve = host.preserveConnectedAtOrNow()
            // Recovery is dispatched with the preserved connectedAt and current generation, and
            // Connected is emitted in a separate coroutine so this method returns without waiting;
            // the restart count is left unchanged.
            host.dispatchVpnEvent(
                VpnEvent.RuntimeDataPlaneRecovered(server, preserve, "runtime_dp_recovered"),
                "runtime_dp_recovered",
                "sensor/runtime_dp_recovered",
                host.connectionGeneration()
            )
            SwitchObservability.markConnected()
            scope.launch {
                host.emitConnectionEvent(ConnectionEvent.Connected)
            }
            return
        }
        // Sensor did not confirm recovery; run an active probe before escalating.
        val probeOk = host.runDataPlaneProbe(restartReason)
        if (host.connectionCancelled() || !Settings.vpnIntendedOn) {
            return
        }
        // INV-CP-1: soft-OK path might have reported ok=true, but
        // since Layer B is still unrecovered we treat this as a
        // "not-yet-healed" signal and escalate below.
        if (probeOk && !HonestLayerBDeadlinePolicy.mayRecordAsHonestLayerBProof(true)) {
            SentryLogcatAdapter.w(
                TAG,
                "[RUNTIME-DP] soft-OK ignored (INV-CP-1 Wi‑Fi) — Layer B still down; escalating"
            )
        }
        // The decision takes only the current restart count and the maximum of 2; on
        // RESTART_TUNNEL the new count is stored before the restart is scheduled, and any other
        // action falls through to the terminal stop.
        val retryDecision = RuntimeDataPlaneEscalationPolicy.decideAfterFailedLayerBHeal(
            currentRestartAttempts = runtimeTimeoutRestartAttempts,
            maxRestartAttempts = RUNTIME_TIMEOUT_MAX_RESTART_ATTEMPTS
        )
        if (retryDecision.action == RuntimeDataPlaneEscalationPolicy.AfterHealAction.RESTART_TUNNEL) {
            runtimeTimeoutRestartAttempts = retryDecision.newRestartAttempts
            SentryLogcatAdapter.w(
                TAG,
                "[RUNTIME-DP] Probe still failing; restarting tunnel " +
                    "($runtimeTimeoutRestartAttempts/$RUNTIME_TIMEOUT_MAX_RESTART_ATTEMPTS)"
            )
            SentryReporter.captureMessageThrottled(
                "runtime_dp_timeout_storm",
                message = "runtime data-plane timeout: restarting tunnel",
                source = "VpnConnectionManager",
                tags = mapOf(
                    "attempt" to runtimeTimeoutRestartAttempts.toString(),
                    "max_attempts" to RUNTIME_TIMEOUT_MAX_RESTART_ATTEMPTS.toString(),
                    "selected_outbound" to (host.currentSelectedOutbound() ?: "unknown"),
                    "sample" to sample
                ),
                level = SentryLevel.WARNING
            )
            // Schedules the restart through the Host and returns; a later storm after the cooldown
            // comes back here with the higher count.
            host.scheduleTunnelRestartPreservingIntent(server, "runtime data-plane timeout storm")
            return
        }
        stopAfterRuntimeDataPlaneTimeout(server, sample)
    }

    suspend fun stopAfterRuntimeDataPlaneTimeout(server: Server, sample: String) {
        // connectCount is never below the maximum: 1 attempt reports 2, 3 attempts report 3.
        val configError = VpnError.ConnectionUnstable(
            details = "Tunnel data plane timed out repeatedly. Try a different server.",
            connectCount = runtimeTimeoutRestartAttempts.coerceAtLeast(RUNTIME_TIMEOUT_MAX_RESTART_ATTEMPTS)
        )
        SentryReporter.captureMessage(
            message = "runtime data-plane timeout: terminal failure",
            source = "VpnConnectionManager",
            tags = mapOf(
                "attempts" to runtimeTimeoutRestartAttempts.toString(),
                "selected_outbound" to (host.currentSelectedOutbound() ?: "unknown"),
                "server" to server.name,
                "geo" to server.countryCode,
                "sample" to sample
            ),
            level = SentryLevel.ERROR
        )
        // Session and user-start flags are cleared and the reconnect worker cancelled before the
        // tunnel is closed.
        Settings.vpnSessionAlive = false
        Settings.startedByUser = false
        VpnReconnectWorker.cancel(context)
        // Held true during teardown, which also makes handleRuntimeDataPlaneTimeout drop timeouts
        // reported meanwhile; the outer finally restores it even when cancelled.
        host.stopRequested().set(true)
        try {
            try {
                // The tun is force-closed first, then the service is stopped; if it is not
                // reported stopped within 5 s, the tun is force-closed again.
                BoxService.forceCloseTun("runtime data-plane timeout final")
                BoxService.stop()
                val stopped = host.waitForServiceStop(5_000L)
                if (!stopped) {
                    BoxService.forceCloseTun("runtime data-plane timeout stop timeout")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other failure is logged and answered with another forced tun close, and the
                // method still goes on to publish the outcome.
                SentryLogcatAdapter.e(TAG, "[RUNTIME-DP] Final stop failed: ${e.message}", e)
                BoxService.forceCloseTun("runtime data-plane timeout stop exception")
            }
        } finally {
            host.stopRequested().set(false)
        }
        connectionLogger.error(
            null,
            "Tunnel traffic stalled",
            sample,
            "RUNTIME_DATA_PLANE_TIMEOUT"
        )
        // Ends the logger session with the ConnectionUnstable error before any state is published.
        connectionLogger.endSession(configError)
        if (BuildConfig.DEBUG) {
            e2eRuntimeDpStormSessionActive = false
            e2eForceLayerBUnrecoveredForHeal = false
            host.clearE2eLibboxStuckSilence()
        }
        // If the user still wants the VPN on and has not latched it off, the session ends in
        // paused recovery instead of an error: exit-with-error is cleared and the Host is asked to
        // pivot.
        if (Settings.vpnIntendedOn && !host.userOffLatch()) {
            host.clearSpuriousConnectionCancelledForSystemAbort("runtime_dp_timeout_exhausted")
            Settings.vpnExitedWithError = false
            val pivoted = host.pivotToPausedRecoveryIfTransient(
                server,
                configError,
                "runtime data-plane timeout exhausted"
            )
            if (!pivoted) {
                SentryLogcatAdapter.w(
                    TAG,
                    "[RUNTIME-DP] pivot refused under intent ON — sync publishPaused"
                )
                // Fallback when the pivot is refused: the paused state is published directly, with
                // proactive heal skipped and noNetwork taken from current availability.
                host.publishPausedReconnectStateAfterTeardown(
                    server = server,
                    noNetwork = !host.isNetworkAvailable(),
                    skipProactiveHeal = true,
                    pauseReason = VpnPauseReason.TRANSIENT_CONNECT,
                    reasonTag = "runtime_data_plane_timeout_exhausted"
                )
            }
            // This budget reset also zeroes the heal time, so the next storm is not held back by
            // the cooldown.
            resetRuntimeDataPlaneTimeoutTracker(resetRestartBudget = true)
            return
        }
        // Fail-closed path: the exit is marked as an error, the failclosed event carries the same
        // error, and its user message is emitted.
        Settings.vpnExitedWithError = true
        Settings.vpnSessionAlive = false
        host.dispatchVpnEvent(
            VpnEvent.ErrorPathFailclosed(
                detail = "runtime_data_plane_timeout",
                error = configError,
                server = server
            ),
            "runtime_data_plane_timeout",
            "sensor/error_path_failclosed",
            host.connectionGeneration()
        )
        host.emitConnectionEvent(ConnectionEvent.Error(configError.userMessage))
        resetRuntimeDataPlaneTimeoutTracker(resetRestartBudget = true)
    }

    /**
     * DEBUG — E2E for Layer B dead <-> recovery. Synthesizes
     * 4 timeout events in `<20s` to cross [RUNTIME_TIMEOUT_STORM_THRESHOLD],
     * so the same code path runs as during a real stall, but without a
     * dependency on a real external server sudden blackhole.
     */
    fun e2eInjectRuntimeDataPlaneTimeoutStorm(reason: String) {
        host.failFastIfMainThread("e2eInjectRuntimeDataPlaneTimeoutStorm")
        if (!BuildConfig.DEBUG) {
            SentryLogcatAdapter.w(TAG, "e2eInjectRuntimeDataPlaneTimeoutStorm ignored (non-DEBUG)")
            return
        }
        // Checked up front so a refused injection is logged; handleRuntimeDataPlaneTimeout applies
        // its own gates again.
        if (!Settings.vpnIntendedOn || host.stopRequested().get() || host.connectionCancelled()) {
            SentryLogcatAdapter.e(
                TAG,
                "[E2E_INJECT_DP_STORM] abort: intended=${Settings.vpnIntendedOn} stop=${host.stopRequested().get()} cancelled=${host.connectionCancelled()}"
            )
            return
        }
        val state = host.vpnState()
        if (state !is VpnState.Connected && state !is VpnState.Reconnecting) {
            SentryLogcatAdapter.e(
                TAG,
                "[E2E_INJECT_DP_STORM] abort: state=${state.javaClass.simpleName}"
            )
            return
        }
        // Persist across [resetRestartBudget=true] so heal+exhaustion paths run.
        e2eRuntimeDpStormSessionActive = true
        // Both latches are set before the synthetic calls, so the heal launched by the fourth call
        // already sees Layer B forced unrecovered.
        e2eForceLayerBUnrecoveredForHeal = true
        SentryLogcatAdapter.e(
            TAG,
            "[E2E_INJECT_DP_STORM] reason=$reason latch=true session=true " +
                "attempts=$runtimeTimeoutRestartAttempts firing " +
                "$RUNTIME_TIMEOUT_STORM_THRESHOLD synthetic timeouts"
        )
        // The calls run back to back with nearly equal timestamps, so the fourth reaches the
        // threshold unless a switch, an active heal or the cooldown suppresses it.
        repeat(RUNTIME_TIMEOUT_STORM_THRESHOLD) {
            handleRuntimeDataPlaneTimeout(
                msg = "ERROR[e2e] outbound/urltest[proxy]: context deadline exceeded"
            )
        }
    }

    companion object {
        private const val TAG = "DradeDex.VpnConnMgr"

        // Number of runtime timeouts within the window that counts as a storm.
        // A storm triggers a URLTest reprobe and a data-plane check, and if
        // the tunnel is still not healthy, a tunnel restart.
        const val RUNTIME_TIMEOUT_STORM_THRESHOLD = 4
        /**
         * Length of the sliding window; any entry older than this relative to the newest timeout
         * is dropped before counting.
         */
        const val RUNTIME_TIMEOUT_STORM_WINDOW_MS = 20_000L

        // Tunnel restarts allowed before the session is stopped.
        const val RUNTIME_TIMEOUT_MAX_RESTART_ATTEMPTS = 2

        // Cooldown between heal cycles so the storm thresholds don't re-fire
        // immediately after a heal attempt has just run.
        const val RUNTIME_TIMEOUT_HEAL_COOLDOWN_MS = 30_000L

        // Grace period after the URLTest reprobe before the selected
        // outbound and data-plane proof are checked again.
        const val RUNTIME_TIMEOUT_PROTOCOL_GRACE_MS = 3_000L

    }
}
