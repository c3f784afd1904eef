/*
 * Turns each sing-box service Status callback into the connection manager's published VpnState,
 * along with the side effects that go with it: TUN ownership marks, log/status/groups clients,
 * session logging and recovery arming. Each Status branch either returns early, when another flow
 * such as a connect job, a switch, an internal reconnect or a cancellation owns the state, or
 * yields a candidate state. Started either reattaches to a tunnel that is already running or waits
 * for discovery and resolves it into Connected, a rescue, paused recovery or a fail-closed event.
 * Every candidate state that survives the Disconnecting, GEO-switch and cancellation guards is
 * published through applyServiceLifecycleVpnState, then followed by Connected or Disconnected
 * bookkeeping.
 */
package pro.dradedex.app.service

import android.util.Log
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.database.Settings
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import pro.dradedex.app.domain.model.ConnectionProgress
import pro.dradedex.app.domain.model.ConnectionStep
import pro.dradedex.app.domain.model.VpnError
import pro.dradedex.app.domain.model.VpnPauseReason
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.service.VpnConnectionManager.DiscoveryResult
import pro.dradedex.app.service.observability.SwitchObservability
import pro.dradedex.app.service.statemachine.VpnEvent

/**
 * Applies a sing-box service Status change to the connection state.
 */
internal suspend fun VpnConnectionManager.applyServiceStatusChanged(
    newStatus: Status,
    status: Int,
) {
    // Capture progress BEFORE any state writes (for Starting/Started cases)
    val progress = (_vpnState.value as? VpnState.Connecting)?.progress

    // Each branch either returns, which skips publishing and the guards at the end, or yields the
    // state to publish. For Started, only the discovery SUCCESS path yields a value
    // (establishedState's Connected), because every other Started path returns.
    val state = when (newStatus) {
        Status.Stopped -> {
            // The TUN fd is marked closed before any of the early returns below, so the supervisor
            // sees the close even when the state itself is preserved.
            Log.d("DradeDex.VpnConnMgr", "Status -> Stopped")
            // Mark the TUN fd closed before any guards.
            runCatching { tunOwnershipSupervisor.markTunFdClosed("service_status_stopped") }
                .onFailure { ex ->
                    SentryLogcatAdapter.w("DradeDex.VpnConnMgr", "Status -> Stopped: failed to markTunFdClosed: ${ex.message}")
                }
            // connectJob still active: complete the stop signal and clean up clients,
            // but leave the state to the connect job.
            if (connectJob?.isActive == true) {
                // Completing serviceStoppedSignal releases whatever is awaiting the stop inside
                // the connect job, and the job remains responsible for deciding the resulting
                // state.
                Log.d("DradeDex.VpnConnMgr", "Status -> Stopped (connectJob active -- completing signals, preserving state)")
                serviceStoppedSignal?.complete(Unit)
                stopLogClient()
                stopStatusClient()
                stopGroupsClient()
                // The stop request is reset on every Stopped path, so a later stop starts from a
                // clear flag.
                stopRequested.set(false)
                // Kernel VPN residual: arm the orphan escalation deadline.
                if (tunOwnershipSupervisor.snapshot(reason = "service_stopped/connect_inflight").hasKernelVpnResidual) {
                    // If a kernel VPN interface is still present, a deadline is armed and
                    // escalation runs on IO, off the callback, so the callback returns without
                    // waiting.
                    armOrphanEscalateDeadline("service_stopped/connect_inflight")
                    scope.launch(Dispatchers.IO) { orphanEscalateAfterStop() }
                }
                return
            }
            // A switch owns the state: only complete the signal.
            if (switchInProgress) {
                // Same cleanup as the connect-job case. The switch flow consumes the stop signal
                // and publishes its own state.
                Log.d("DradeDex.VpnConnMgr", "Status -> Stopped (switchInProgress -- completing signal only)")
                serviceStoppedSignal?.complete(Unit)
                stopLogClient()
                stopStatusClient()
                stopGroupsClient()
                stopRequested.set(false)
                return
            }
            // Internal reconnect: preserve state, complete the signal only.
            if (internalReconnectInProgress) {
                // The reconnect flow awaits serviceStoppedSignal, so the signal must still be
                // completed even though the state is left untouched.
                Log.d("DradeDex.VpnConnMgr", "Status -> Stopped (internal reconnect -- completing signal only)")
                serviceStoppedSignal?.complete(Unit)
                stopLogClient()
                stopStatusClient()
                stopGroupsClient()
                stopRequested.set(false)
                return
            }
            // From this point no other flow owns the stop: clients are torn down first and the
            // stop signal is completed afterwards, before the current state is inspected.
            stopLogClient()
            stopStatusClient()
            stopGroupsClient()
            stopRequested.set(false)
            serviceStoppedSignal?.complete(Unit)
            // Don't overwrite an explicit Error state
            val currentState = _vpnState.value
            // An Error set by a failing flow is kept, so its message is not replaced by a plain
            // Disconnected.
            if (currentState is VpnState.Error) {
                Log.d("DradeDex.VpnConnMgr", "Status -> Stopped (preserving Error state: ${currentState.message})")
                return
            }
            // Expected initial-connect network-recovery stop: preserve the current state.
            if (initialNetworkRecoveryStopInProgress) {
                Log.d("DradeDex.VpnConnMgr", "Status -> Stopped (expected initial network recovery stop -- preserving ${currentState::class.java.simpleName})")
                // The flag is one-shot. It absorbs exactly one expected stop and is cleared here,
                // so the next stop is judged normally.
                initialNetworkRecoveryStopInProgress = false
                return
            }
            // UNEXPECTED STOP: the VPN was established and nobody initiated a switch,
            // restart or cancel.
            if (currentState is VpnState.Connected || currentState is VpnState.Reconnecting) {
                // Only an established or reconnecting session counts as an unexpected stop. Stops
                // from Connecting or Disconnected go straight to Disconnected without this error
                // log.
                SentryLogcatAdapter.w("DradeDex.VpnConnMgr", "Status -> Stopped UNEXPECTEDLY from ${currentState::class.java.simpleName}!")
                val disconnectError = VpnError.VpnServiceError("VPN disconnected unexpectedly")
                connectionLogger.error(
                    step = null,
                    message = "VPN service stopped unexpectedly",
                    details = "Previous state: ${currentState::class.java.simpleName}. " +
                        "Possible causes: Android killed service, another VPN started (onRevoke), " +
                        "battery optimization, or system resource pressure.",
                    errorCode = "UNEXPECTED_STOP"
                )
                // Intent still on, no cancel and no user-off latch: the session ends as
                // SystemAborted and the return skips publishing Disconnected, so destroyed-service
                // recovery can restore the tunnel.
                if (Settings.vpnIntendedOn && !connectionCancelled && !userOffLatch) {
                    // Intent still on: end the session as system-aborted and arm recovery.
                    connectionLogger.endSession(VpnError.SystemAborted, true)
                    armServiceDestroyedRecovery("unexpected_service_stop")
                    return
                }
                // Intent is off: the session ends with the unexpected-disconnect error, and
                // execution falls through to publish Disconnected.
                connectionLogger.endSession(disconnectError)
            }
            // Candidate state for the Stopped branch. It can still be dropped by the GEO-switch
            // guard below.
            VpnState.Disconnected
        }
        Status.Starting -> {
            Log.d("DradeDex.VpnConnMgr", "Status -> Starting")
            // The log client starts as soon as the engine begins starting, so engine logs from
            // tunnel setup are captured.
            startLogClient()
            // Reuse existing progress with the tunnel step, or start fresh
            val initialProgress = progress?.copy(step = ConnectionStep.ESTABLISHING_TUNNEL)
                ?: ConnectionProgress(step = ConnectionStep.ESTABLISHING_TUNNEL, server = _currentServer.value)
            // Example: a Reconnecting state with connectedAt=1000 is returned unchanged, so the UI
            // keeps showing the session instead of flipping to Connecting.
            val starting = _vpnState.value
            if (starting is VpnState.Reconnecting && starting.connectedAt > 0L) {
                Log.d("DradeDex.VpnConnMgr", "Status -> Starting during internal reconnect -- preserving Reconnecting UI")
                starting
            } else if (starting is VpnState.Connected &&
                Settings.vpnIntendedOn &&
                !connectionCancelled) {
                // Already Connected with intent on and not cancelled: keep the
                // Connected UI while the new engine starts.
                Log.d("DradeDex.VpnConnMgr", "Status -> Starting while already Connected -- preserving Connected UI")
                // When intent is off or the connection was cancelled, this falls to Connecting,
                // which the cancellation fence below then drops if connectionCancelled is set.
                starting
            } else {
                // Uses the captured progress with its step moved to ESTABLISHING_TUNNEL, or fresh
                // progress for the current server if the prior state was not Connecting.
                VpnState.Connecting(initialProgress)
            }
        }
        Status.Started -> {
            // Mark TUN interface as RUNNING.
            runCatching { tunOwnershipSupervisor.markTunRunning("service_status_started") }
                .onFailure { ex ->
                    SentryLogcatAdapter.w("DradeDex.VpnConnMgr", "Status -> Started: failed to markTunRunning: ${ex.message}")
                }
            // TUN is up: clear connect-session ceiling tracking.
            clearConnectSessionCeilingTracking()
            // This check runs after the TUN is marked running and ceiling tracking is cleared, so
            // those records stay accurate even for a cancelled connection.
            if (connectionCancelled) {
                Log.d("DradeDex.VpnConnMgr", "Status -> Started, but connection was cancelled -- ignoring")
                return
            }

            // Capture generation at callback entry for stale-callback guard
            val callbackGeneration = connectionGeneration

            // No active connectJob: reattach, or a Started while the user is turning off.
            if (connectJob?.isActive != true) {
                // With no connect job in flight, a Started callback means either a reattach with
                // intent still on, or a start that raced a user turning the VPN off.
                if (Settings.vpnIntendedOn && !connectionCancelled && !userOffLatch) {
                    // Reattach (e.g. always-on VPN or process re-init): verify the tunnel
                    // is healthy before publishing Connected.
                    Log.i("DradeDex.VpnConnMgr", "Status -> Started (reattach/always-on -- verifying tunnel health)")
                    startLogClient()
                    startStatusClient()
                    startGroupsClient()
                    // Re-arm the discovery signal
                    discoverySucceeded = false
                    // Completing the old deferred with FAILED releases any waiter still holding
                    // it. The fresh deferred then receives the result of this verification.
                    discoverySignal.complete(DiscoveryResult.FAILED)
                    discoverySignal = CompletableDeferred()
                    // withTimeoutOrNull yields null after 15 s, which is not SUCCESS, so a hung
                    // verification is treated as a stale tunnel.
                    val verdict = withTimeoutOrNull(15000L) {
                        verifyReattachedTunnel()
                    }
                    // A stale tunnel is restarted with the intent left on. Without a current
                    // server, nothing is scheduled and the callback only logs.
                    if (verdict != DiscoveryResult.SUCCESS) {
                        // Stale tunnel: restart it, preserving intent.
                        SentryLogcatAdapter.w(
                            "DradeDex.VpnConnMgr",
                            "Status -> Started (reattach FAILED -- tunnel is stale, forcing reconnect)"
                        )
                        val staleServer = _currentServer.value
                        if (staleServer != null) {
                            scheduleTunnelRestartPreservingIntent(staleServer, "stale reattach")
                        } else {
                            SentryLogcatAdapter.e("DradeDex.VpnConnMgr", "Stale reattach: no server for restart")
                        }
                        return
                    }
                    Log.i(
                        "DradeDex.VpnConnMgr",
                        "Status -> Started (reattach VERIFIED -- tunnel is healthy)"
                    )
                    // Verification suspends, so intent, cancellation and the latch are read again
                    // before anything is published.
                    if (!Settings.vpnIntendedOn ||
                        connectionCancelled ||
                        userOffLatch
                    ) {
                        SentryLogcatAdapter.w("DradeDex.VpnConnMgr", "Status -> Started (reattach abort after verify — user-off) intended=${Settings.vpnIntendedOn} cancelled=$connectionCancelled latch=$userOffLatch")
                        scope.launch { stopAfterReattachVerifyUserOff() }
                        return
                    }
                    // Health probe before claiming Connected: discovery verification
                    // alone cannot detect a dead control plane.
                    val probeOk = runDataPlaneProbe("reattach")
                    // A failed probe schedules a restart only when a server is known. Otherwise it
                    // just returns with no state change.
                    if (!probeOk) {
                        SentryLogcatAdapter.w("DradeDex.VpnConnMgr", "Status -> Started (reattach probe FAILED -- forcing reconnect)")
                        val staleServer = _currentServer.value
                        if (staleServer != null) {
                            scheduleTunnelRestartPreservingIntent(staleServer, "reattach probe failure")
                        }
                        return
                    }
                    // The probe also suspends, so the user-off checks are repeated a second time.
                    if (!Settings.vpnIntendedOn || connectionCancelled || userOffLatch) {
                        SentryLogcatAdapter.w("DradeDex.VpnConnMgr", "Status -> Started (reattach abort after probe — user-off)")
                        scope.launch { stopAfterReattachProbeUserOff() }
                        return
                    }
                    // No backend known yet: restore the last persisted backend snapshot.
                    if (_connectedBackendAddress.value.isNullOrBlank()) {
                        // Only an empty backend address triggers the restore, so a backend already
                        // reported is not overwritten.
                        logMessageHandler.restorePersistedBackendSnapshot(reason = "reattach")
                    }
                    // Persist connectedAt for the reattach path.
                    connectionTime = preserveConnectedAtOrNow()
                    // The reattach path publishes Connected itself and returns. The Connected
                    // bookkeeping at the end of this function (safety-net dismissal, token
                    // keep-alive, connectedSafetyCheck) does not run here;
                    // publishReattachedConnected is launched instead.
                    val reattachServer = _currentServer.value
                    applyServiceLifecycleVpnState(
                        VpnState.Connected(connectionTime, reattachServer),
                        source = "Started/reattach"
                    )
                    SwitchObservability.markConnected()
                    scope.launch { publishReattachedConnected() }
                    _connectionEvents.emit(ConnectionEvent.Connected)
                    return
                }
                // Intent off, cancelled or latched with no connect job: the freshly started
                // service is stopped on the scope, off the callback.
                SentryLogcatAdapter.w("DradeDex.VpnConnMgr", "Status -> Started but user-off in flight — stopping service intended=${Settings.vpnIntendedOn} cancelled=$connectionCancelled latch=$userOffLatch")
                scope.launch { stopServiceAfterStartedUserOff() }
                return
            }

            // Normal flow: wait for the discovery result (success or failure)
            Log.d("DradeDex.VpnConnMgr", "Status -> Started, waiting for discovery result...")
            connectionLogger.debug(ConnectionStep.ESTABLISHING_TUNNEL, "TUN interface created, waiting for discovery...")
            // Clear the flag before awaiting discovery.
            dataExchangeConfirmed = false
            // Start the status and groups clients before awaiting discovery, so they
            // are ready for RPCs made during discovery.
            startStatusClient()
            // These clients start before the wait, so RPCs made during discovery find them
            // running. Discovery is bounded by currentConnectionTimeoutMs.
            startGroupsClient()
            val discoveryResult = waitForDiscoveryResult(currentConnectionTimeoutMs)

            when (discoveryResult) {
                // The generation captured at callback entry is compared after the suspend. A newer
                // connect attempt, or a cancellation during the wait, makes this result stale, and
                // it is dropped.
                DiscoveryResult.SUCCESS -> {
                    // Re-check cancellation and generation AFTER async discovery wait
                    if (connectionCancelled || callbackGeneration != connectionGeneration) {
                        Log.d("DradeDex.VpnConnMgr", "Discovery succeeded but connection was cancelled/stale (cancelled=$connectionCancelled, gen=$callbackGeneration, current=$connectionGeneration) -- ignoring")
                        return
                    }
                    Log.d("DradeDex.VpnConnMgr", "Status -> Started (Discovery succeeded!)")

                    // Give data exchange a short chance to confirm before publishing Connected.
                    if (!dataExchangeConfirmed) {
                        Log.d("DradeDex.VpnConnMgr", "[G2] Waiting for data exchange confirmation...")
                        // Waits at most 1 s for confirmation. On timeout, execution proceeds
                        // anyway and establishedState logs that the confirmation is missing.
                        withTimeoutOrNull(1000L) {
                            awaitDataExchangeConfirmation()
                        }
                    }

                    // Yields the Connected state that the guards at the end of the function
                    // publish.
                    establishedState(callbackGeneration)
                }
                // Failure handling is ordered as stale guard, rescue attempt, teardown, transient
                // pivot, then fail-closed, then paused. Each step returns once it takes ownership.
                DiscoveryResult.FAILED -> {
                    // Stale-callback guard: re-check before mutating state.
                    if (connectionCancelled || callbackGeneration != connectionGeneration) {
                        Log.d(
                            "DradeDex.VpnConnMgr",
                            "Status -> Started: STALE/cancelled discovery FAILED (cancelled=$connectionCancelled, gen=$callbackGeneration, current=$connectionGeneration) -- ignoring"
                        )
                        return
                    }

                    // A true result means the started tunnel was rescued, so no teardown or error
                    // handling follows.
                    if (rescueStartedTunnelAfterDiscoveryProblem(
                            callbackGeneration,
                            "discovery-failed",
                            isTimeout = false,
                        )
                    ) {
                        return
                    }

                    SentryLogcatAdapter.e("DradeDex.VpnConnMgr", "Status -> Started BUT discovery failed!")
                    SentryLogcatAdapter.e("DradeDex.VpnConnMgr", "Discovery failure reason: $discoveryFailureReason")

                    // Tear down after the discovery failure.
                    handleDiscoveryFailure(callbackGeneration)

                    // When no reason was recorded, the generic text "Discovery failed" is used.
                    val discoveryError = VpnError.DiscoveryFailed(reason = discoveryFailureReason ?: "Discovery failed")
                    // Transient failure: pivot to paused recovery.
                    run {
                        val failedServer = _currentServer.value
                        // A transient error hands control to paused recovery, and run's return
                        // ends the whole function.
                        if (pivotToPausedRecoveryIfTransient(
                                failedServer,
                                discoveryError,
                                "serviceCallback discovery-failed -> paused recovery",
                            )
                        ) return
                    }

                    // Intent-clearing error or intent off: apply it and fail closed.
                    if (isIntentClearingError(discoveryError) || !Settings.vpnIntendedOn || userOffLatch) {
                        // Terminal path: intent is adjusted for the error code, then a fail-closed
                        // event goes to the state machine tagged with the current generation.
                        applyIntentForTerminalError(discoveryError, discoveryError.code)
                        dispatchVpnEvent(
                            VpnEvent.ErrorPathFailclosed("service_callback_discovery_failed", discoveryError, _currentServer.value),
                            "service_callback_discovery_failed",
                            "sensor/error_path_failclosed",
                            connectionGeneration
                        )
                        return
                    }

                    // Intent on: publish the paused state synchronously.
                    clearSpuriousConnectionCancelledForSystemAbort("service_callback_discovery_failed")
                    SentryLogcatAdapter.w("DradeDex.VpnConnMgr", "service_callback_discovery_failed: pivot refused under intent ON — sync publishPaused")
                    // Intent on but the pivot was refused: the paused reconnect state is published
                    // right away. The network-lost flag is the inverse of isNetworkAvailable().
                    publishPausedReconnectStateAfterTeardown(
                        _currentServer.value,
                        !isNetworkAvailable(),
                        true,
                        pauseReason = VpnPauseReason.TRANSIENT_CONNECT,
                        reasonTag = "service_callback_discovery_failed",
                    )
                    return
                }
                // Timeout follows the same order as FAILED, but the error chosen depends on
                // whether discovery ever began.
                DiscoveryResult.TIMEOUT -> {
                    if (connectionCancelled || callbackGeneration != connectionGeneration) {
                        Log.d(
                            "DradeDex.VpnConnMgr",
                            "Status -> Started: STALE/cancelled discovery TIMEOUT (cancelled=$connectionCancelled, gen=$callbackGeneration, current=$connectionGeneration) -- ignoring"
                        )
                        return
                    }

                    // A rescue after a timeout passes isTimeout=true, so the rescue can tell the
                    // two cases apart.
                    if (rescueStartedTunnelAfterDiscoveryProblem(
                            callbackGeneration,
                            "discovery-timeout",
                            isTimeout = true,
                        )
                    ) {
                        return
                    }

                    // The wait timed out after sing-box reported Started.
                    SentryLogcatAdapter.e("DradeDex.VpnConnMgr", "Status -> Started BUT discovery timed out!")
                    // Teardown runs before the error is classified, just as on the FAILED path.
                    handleDiscoveryFailure(callbackGeneration)
                    val server = _currentServer.value
                    val serverHost = server?.host ?: "unknown"
                    // Discovery never started yields DiscoveryTimeout with the server host, or
                    // "unknown" when no server is set. Discovery started but silent yields
                    // DiscoveryFailed.
                    val timeoutError = if (!discoveryPhaseStarted) {
                        SentryLogcatAdapter.w("DradeDex.VpnConnMgr", "TIMEOUT: Discovery was NEVER initiated by sing-box (Start() may not have run or LB unreachable)")
                        VpnError.DiscoveryTimeout(server = serverHost)
                    } else {
                        SentryLogcatAdapter.w("DradeDex.VpnConnMgr", "TIMEOUT: Discovery initiated but did not complete")
                        // Integer division: a 30000 ms timeout reads "30s", and 45500 ms reads
                        // "45s".
                        VpnError.DiscoveryFailed(reason = "Discovery started but server didn't respond in ${currentConnectionTimeoutMs / 1000}s")
                    }
                    // Transient timeout: pivot to paused recovery.
                    run {
                        val timedOutServer = _currentServer.value
                        // The transient pivot mirrors the FAILED path, with the timeout error in
                        // place of the discovery error.
                        if (pivotToPausedRecoveryIfTransient(
                                timedOutServer,
                                timeoutError,
                                "serviceCallback discovery-timeout -> paused recovery",
                            )
                        ) return
                    }

                    // Intent-clearing error or intent off: apply it and fail closed.
                    if (isIntentClearingError(timeoutError) || !Settings.vpnIntendedOn || userOffLatch) {
                        // The fail-closed event carries a timeout-specific tag, so it can be told
                        // apart from the discovery-failed case.
                        applyIntentForTerminalError(timeoutError, timeoutError.code)
                        dispatchVpnEvent(
                            VpnEvent.ErrorPathFailclosed("service_callback_discovery_timeout", timeoutError, _currentServer.value),
                            "service_callback_discovery_timeout",
                            "sensor/error_path_failclosed",
                            connectionGeneration
                        )
                        return
                    }

                    // Intent on: publish the paused state synchronously.
                    clearSpuriousConnectionCancelledForSystemAbort("service_callback_discovery_timeout")
                    SentryLogcatAdapter.w("DradeDex.VpnConnMgr", "service_callback_discovery_timeout: pivot refused under intent ON — sync publishPaused")
                    // Same synchronous paused publish as the FAILED path, tagged for the timeout.
                    publishPausedReconnectStateAfterTeardown(
                        _currentServer.value,
                        !isNetworkAvailable(),
                        true,
                        pauseReason = VpnPauseReason.TRANSIENT_CONNECT,
                        reasonTag = "service_callback_discovery_timeout",
                    )
                    return
                }
            }
        }
        // The TUN is marked stopping before any guard, so the supervisor records the phase even
        // when the state is preserved.
        Status.Stopping -> {
            Log.d("DradeDex.VpnConnMgr", "Status -> Stopping")
            // Mark TUN interface as STOPPING before sing-box tears it down.
            runCatching { tunOwnershipSupervisor.markStopping("service_status_stopping") }
                .onFailure { ex ->
                    SentryLogcatAdapter.w("DradeDex.VpnConnMgr", "Status -> Stopping: failed to markStopping: ${ex.message}")
                }
            // Don't change state if an internal reconnect is in progress
            if (internalReconnectInProgress) {
                // The reconnect flow keeps its current state through the stop that it caused
                // itself.
                Log.d("DradeDex.VpnConnMgr", "Status -> Stopping (internal reconnect in progress, preserving state)")
                return
            }
            // If already Disconnecting, don't overwrite
            if (_vpnState.value is VpnState.Disconnecting) {
                // Returning here keeps Disconnecting until Stopped arrives, because only
                // Disconnected may replace it.
                Log.d("DradeDex.VpnConnMgr", "Status -> Stopping (Disconnecting in progress, skipping state update)")
                return
            }
            // Stopping publishes Disconnected directly, without waiting for Stopped.
            VpnState.Disconnected
        }
        else -> {
            // Unrecognised statuses map to Disconnected. The raw int is logged because the enum
            // may not name them.
            Log.d("DradeDex.VpnConnMgr", "Status -> Unknown ($status)")
            VpnState.Disconnected
        }
    }

    // Defense-in-depth: Don't overwrite Disconnecting unless we're going to Disconnected
    if (_vpnState.value is VpnState.Disconnecting && state !is VpnState.Disconnected) {
        // Disconnecting can only advance to Disconnected. Example: a late Started yielding
        // Connected during a user disconnect is dropped.
        Log.d("DradeDex.VpnConnMgr", "serviceCallback: Disconnecting in progress, ignoring -> ${state::class.java.simpleName}")
        return
    }

    // Don't publish the transitional Disconnected while a GEO switch is in
    // progress (Reconnecting with isSwitching).
    val currentState = _vpnState.value
    // While a GEO switch shows Reconnecting with isSwitching, the old engine's stop does not flash
    // Disconnected in the UI.
    if (currentState is VpnState.Reconnecting && currentState.isSwitching &&
        state is VpnState.Disconnected
    ) {
        Log.d("DradeDex.VpnConnMgr", "serviceCallback: GEO switch in progress — ignoring transitional Disconnected")
        return
    }

    // Cancellation fence: while the connection is cancelled, only Disconnected
    // may be published.
    if (connectionCancelled && state !is VpnState.Disconnected) {
        // With the connection cancelled, Connected or Connecting is dropped, so a late callback
        // cannot revive a cancelled session.
        Log.d("DradeDex.VpnConnMgr", "serviceCallback: connection cancelled, ignoring state -> ${state::class.java.simpleName}")
        return
    }

    // Apply _vpnState only via applyServiceLifecycleVpnState.
    applyServiceLifecycleVpnState(state, source = newStatus.name)
    // Connected entry: the safety net is dismissed, token keep-alive starts, and a safety check is
    // launched before listeners receive the event.
    if (state is VpnState.Connected) {
        dismissAutoReconnectSafetyNet(reason = "entered_connected")
        // Keep-alive is started here and stopped on the Disconnected branch, so the two calls
        // bracket the connected session.
        startTokenKeepAlive()
        scope.launch { connectedSafetyCheck() }
        _connectionEvents.emit(ConnectionEvent.Connected)
    } else if (state is VpnState.Disconnected) {
        // On Disconnected, the keep-alive and the permanent network callback are removed, and
        // connectedAt is zeroed so a later session starts its own timer.
        stopTokenKeepAlive()
        // Fully tear down the network availability watcher.
        networkRecovery.unregisterPermanentCallback()
        // Zero connectedAt and clear the backend snapshot.
        connectionTime = 0L
        // Backend tracking is reset before Disconnected is emitted, so listeners reacting to the
        // event see no stale backend.
        logMessageHandler.resetBackendTracking()
        _connectionEvents.emit(ConnectionEvent.Disconnected)
    }
}

/**
 * Builds the Connected state after discovery succeeds, but does not publish it; the caller runs it
 * through the guards first. It also records success and launches the post-connect data-plane probe
 * for this generation.
 */
private suspend fun VpnConnectionManager.establishedState(callbackGeneration: Long): VpnState {
    // Elapsed time is measured from connectionStartTime and is used only in the log lines.
    val duration = System.currentTimeMillis() - connectionStartTime
    if (dataExchangeConfirmed) {
        Log.i("DradeDex.VpnConnMgr", "[G2] \u2713 Data exchange confirmed \u2014 tunnel fully verified (${duration}ms)")
    } else {
        SentryLogcatAdapter.w("DradeDex.VpnConnMgr", "[G2] \u26a0 Data exchange not confirmed within 1s \u2014 proceeding (TUN active, ${duration}ms)")
    }
    Log.i("DradeDex.VpnConnMgr", "[OK] Connection established in ${duration}ms to ${_currentServer.value?.name}")
    // Keep connectedAt from a switching Reconnecting state, else preserve or start now
    val preservedReconnect = _vpnState.value as? VpnState.Reconnecting
    // Example: a GEO switch from a session with connectedAt=1000 keeps 1000, so the session timer
    // continues. Any other state goes to preserveConnectedAtOrNow().
    connectionTime = preservedReconnect
        ?.takeIf { it.isSwitching && it.connectedAt > 0L }
        ?.connectedAt
        ?: preserveConnectedAtOrNow()
    connectionLogger.success(ConnectionStep.CONNECTED, "VPN connected successfully")
    // The probe receives the callback generation, so its results can be tied to this connect
    // attempt, along with the GEO-switch flag and the current server.
    launchPostConnectDataPlaneProbe(
        callbackGeneration,
        isGeoSwitch,
        _currentServer.value,
    )
    // Uses the same connectionTime stored in the field above, so the published state and the
    // manager agree on connectedAt.
    return VpnState.Connected(
        connectedAt = connectionTime,
        server = _currentServer.value
    )
}
