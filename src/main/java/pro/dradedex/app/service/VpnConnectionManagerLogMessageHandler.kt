/*
 * Receives batches of sing-box log lines from the libbox command client, mirrors each line to
 * logcat, classifies it with SingBoxLogParser and turns each kind of event into calls on the
 * shared VpnConnectionManager. Those calls track the state machine, complete the discovery signal,
 * control the grace-period and reconnect jobs, enter recovery or start fatal error handlers. The
 * handler keeps no state of its own: every flag, job and flow it reads or writes lives on the
 * manager, so the order of guards inside each branch decides which path a line takes. The second
 * half manages the backend address shown to the user. CONNECTED lines become BackendSnapshot
 * values stored per outbound tag and published only for the outbound that urltest selected; the
 * published snapshot is persisted under one storage key and can be restored later. Geo resolution
 * then rewrites the current server's country when the backend actually reached is elsewhere.
 */
package pro.dradedex.app.service

import android.util.Log
import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.utils.CommandClient
import io.sentry.android.core.SentryLogcatAdapter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import io.nekohasekai.sfa.BuildConfig
import pro.dradedex.app.domain.model.ConnectionStep
import pro.dradedex.app.domain.model.VpnError
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.service.SingBoxLogParser.LogEvent
import pro.dradedex.app.service.VpnConnectionManager.DiscoveryResult
import pro.dradedex.app.service.statemachine.AuthErrorType
import pro.dradedex.app.service.statemachine.InternalConnectionState
import pro.dradedex.app.service.statemachine.SmClusterCutover
import pro.dradedex.app.service.statemachine.VpnEvent

/**
 * Bound to one manager for its whole life; appendLogs is its only CommandClient.Handler override,
 * and the non-private snapshot methods can also be called directly by holders of this instance.
 */
internal class VpnConnectionManagerLogMessageHandler(
    private val manager: VpnConnectionManager,
) : CommandClient.Handler {

    /**
     * Lines in a batch are handled one at a time, in order. A continue inside a branch skips only
     * the rest of that line's handling, never the remaining lines. Every line goes through the two
     * runtime detectors before classification, so a single line can trigger bind-denial or
     * data-plane-timeout handling and also its classified branch.
     */
    override fun appendLogs(message: List<String>) {
        // Debug builds can deliberately stall libbox logs to simulate a stuck command client;
        // otherwise every batch timestamps real sing-box log activity.
        if (!BuildConfig.DEBUG || !manager.e2eForceLibboxStuckSilence) {
            // Set once per batch, not once per line, and before the loop, so an empty batch still
            // counts as sing-box log activity.
            manager.lastSingboxLogAt = System.currentTimeMillis()
        }
        for (msg in message) {
            // All sing-box logs are mirrored to logcat
            android.util.Log.d("DradeDex.SingBox", msg)

            // Detect tun forwarder bind denial
            if (SingBoxLogParser.isTunForwarderBindDenied(msg)) {
                // Receives the raw line; classification below still runs for the same line
                // afterwards.
                manager.onTunForwarderBindDenied(msg)
            }

            // Detect runtime data-plane timeouts
            if (SingBoxLogParser.isRuntimeDataPlaneTimeout(msg)) {
                // Independent of the bind-denial check above; both can fire for one line.
                manager.handleRuntimeDataPlaneTimeout(msg)
            }

            // classify yields exactly one LogEvent per line; NONE is a no-op, so unrecognised
            // lines are only mirrored to logcat.
            when (SingBoxLogParser.classify(msg)) {
                LogEvent.DISCOVERY_TRIGGER -> {
                    android.util.Log.i("DradeDex.VpnConnMgr", "[EVENT] DISCOVERY: $msg")
                    // Only the first 100 characters go to the connection log, which keeps long
                    // sing-box lines out of the UI log.
                    manager.connectionLogger.debug(
                        ConnectionStep.ESTABLISHING_TUNNEL,
                        "Discovery triggered",
                        msg.take(100),
                    )
                }

                LogEvent.BOX_SERVICE_START -> {
                    android.util.Log.i("DradeDex.VpnConnMgr", "[EVENT] BOXSERVICE: $msg")
                }

                // The guards below run in a fixed order: inactive outbound, cancellation,
                // duplicate while Connected, recovery without a validated network, grace period,
                // reconnect loop. Only a line that passes all of them takes the first-connect
                // path. Reordering them changes which state a repeated CONNECTED can reach.
                LogEvent.HYSTERIA2_CONNECTED -> {
                    // In dual-protocol mode, a CONNECTED from an outbound that urltest did not
                    // select is stored as a standby snapshot without being displayed. None of the
                    // state changes below run for it, and it is not tracked by the state machine.
                    if (shouldIgnoreInactiveConnectedEvent(msg)) {
                        handleBackendAddress(msg, allowDisplayUpdate = false)
                        continue
                    }
                    // A null parse result sends a null display address into the event rather than
                    // skipping the event.
                    val addr = SingBoxLogParser.extractBackendAddress(msg)
                    val displayAddr = addr?.displayAddress
                    // Tracking runs before the cancellation check, so the state machine sees every
                    // CONNECTED for the active outbound, including ones the manager then ignores.
                    manager.trackStateMachine(
                        VpnEvent.Hysteria2Connected(
                            displayAddr,
                            manager.connectionGeneration,
                        ),
                        "msg=${msg.take(60)}",
                    )

                    // IMMUNITY: Ignore CONNECTED if connection was cancelled (stopAttempt)
                    if (manager.connectionCancelled) {
                        // A cancelled attempt that still reports CONNECTED is handed to the
                        // divergence handler; the discovery signal is not completed and no address
                        // is published.
                        Log.d(
                            "DradeDex.VpnConnMgr",
                            "[DISC] Ignoring HYSTERIA2_CONNECTED -- connection cancelled (msg=${msg.take(80)})",
                        )
                        // Cancelled stack reports CONNECTED — let the manager re-converge.
                        manager.handleCancelledConnectedDivergence(msg)
                        // Without this continue, a cancelled stack would fall through and mark
                        // discovery as succeeded.
                        continue
                    }

                    // IDEMPOTENCY: Ignore duplicate CONNECTED when already Connected
                    if (manager._vpnState.value is VpnState.Connected &&
                        !manager.networkRecovery.awaitingRecovery && manager.gracePeriodJob == null
                    ) {
                        // This path is taken only when no recovery is pending and no grace job is
                        // running; otherwise the line falls through to those branches. It still
                        // completes the discovery signal and refreshes the address, but skips the
                        // loop detector, the job cancellation and the success log.
                        Log.d("DradeDex.VpnConnMgr", "[IDEM] Ignoring duplicate HYSTERIA2_CONNECTED — already Connected")
                        manager.discoverySucceeded = true
                        manager.discoverySignal.complete(DiscoveryResult.SUCCESS)
                        handleBackendAddress(msg)
                        continue
                    }

                    // The label comes from the message text, not from the event class, so a VLESS
                    // load-balancer line classified as HYSTERIA2_CONNECTED is reported as VLESS.
                    val protocolName = if (SingBoxLogParser.isVlessLbMessage(msg)) "VLESS" else "HYSTERIA2"
                    Log.i("DradeDex.VpnConnMgr", "[OK] $protocolName CONNECTED! msg=$msg")

                    // While recovery is pending and no validated physical network exists,
                    // CONNECTED is dropped entirely. The discovery signal stays open and recovery
                    // is not exited, so a later CONNECTED after validation must finish the job.
                    if (manager.networkRecovery.awaitingRecovery && !manager.networkRecovery.hasValidatedPhysicalNetwork()) {
                        SentryLogcatAdapter.w(
                            "DradeDex.VpnConnMgr",
                            "[DISC] Ignoring $protocolName CONNECTED during recovery: no validated physical network yet",
                        )
                        continue
                    }

                    // GRACEFUL HANDOVER: If grace period is active,
                    // sing-box reconnected to backend → user sees NOTHING
                    if (manager.gracePeriodJob != null) {
                        // Runs before the loop guard, so a reconnect inside the grace window is
                        // never counted by recordConnectAndCheckLoop; the loop tracker is reset
                        // instead. The state stays Connected throughout, which is why no state
                        // transition is emitted here.
                        Log.i("DradeDex.VpnConnMgr", "[GRACE] sing-box reconnected within grace period — user sees nothing!")
                        manager.connectionLogger.info(null, "Quick recovery during grace period (< 3s)")

                        // Cancel grace period — user will never see disconnect
                        manager.gracePeriodJob?.cancel()
                        // Nulling the field matters: the duplicate-CONNECTED guard and this branch
                        // both test gracePeriodJob == null, so a stale reference would keep
                        // routing later CONNECTED lines here.
                        manager.gracePeriodJob = null

                        // Cancel the reconnect phase (we reconnected in time)
                        manager.reconnectPhaseJob?.cancel()
                        manager.reconnectPhaseJob = null

                        // A successful reconnect clears the failover counter and completes the
                        // discovery signal, just as the normal path does further down.
                        manager.failoverAttempts = 0
                        manager.discoverySucceeded = true
                        manager.discoverySignal.complete(DiscoveryResult.SUCCESS)

                        // Publishing the address before the watchdog is cancelled keeps the
                        // displayed backend current even if a reconnect watchdog is already racing
                        // toward its own action.
                        handleBackendAddress(msg)

                        // Cancel the reconnect watchdog — we reconnected in time
                        manager.singboxReconnectWatchdog?.cancel()
                        manager.singboxReconnectWatchdog = null
                        manager.resetReconnectLoopTracker()
                        continue
                    }

                    // LOOP GUARD: too many CONNECTED events within the window means the
                    // backend keeps dropping the session; stop and report an unstable connection.
                    if (manager.recordConnectAndCheckLoop()) {
                        // n is read after recordConnectAndCheckLoop returned true, so it is the
                        // count from the window that tripped the detector. The window is printed
                        // in whole seconds by integer division, which drops any leftover
                        // milliseconds.
                        val n = manager.reconnectLoopDetector.lastWindowCount
                        SentryLogcatAdapter.e(
                            "DradeDex.VpnConnMgr",
                            "[LOOP] Reconnect loop detected! $n connects in ${ReconnectLoopDetector.RAPID_CONNECT_WINDOW_MS / 1000}s " +
                                "— connection unstable",
                        )
                        // Logged with error code RECONNECT_LOOP; this branch neither completes the
                        // discovery signal nor cancels the reconnect jobs.
                        manager.connectionLogger.error(
                            ConnectionStep.ESTABLISHING_TUNNEL,
                            "Connection unstable: reconnect loop detected",
                            "Backend keeps dropping QUIC session",
                            "RECONNECT_LOOP",
                        )
                        manager.trackStateMachine(VpnEvent.ReconnectLoopDetected(n, ReconnectLoopDetector.RAPID_CONNECT_WINDOW_MS))
                        // compareAndSet lets only the first path that sets stopRequested start a
                        // stop. The HMAC session-kicked path uses the same flag, and once it is
                        // set DISCOVERY_FAILURE lines are ignored by the shutdown guard.
                        if (manager.stopRequested.compareAndSet(false, true)) {
                            val error = VpnError.ConnectionUnstable(
                                "Backend keeps dropping QUIC session. Try a different server.",
                                n,
                            )
                            // The launched job is kept in failoverJob on the manager; this method
                            // does not wait for it.
                            manager.failoverJob = manager.scope.launch { manager.connectionUnstableFailover(error) }
                        }
                        continue
                    }

                    // Normal connect path: the failover counter is cleared and discovery is marked
                    // successful before the address and logger updates, so any waiter on
                    // discoverySignal sees SUCCESS first.
                    manager.failoverAttempts = 0
                    manager.discoverySucceeded = true
                    manager.discoverySignal.complete(DiscoveryResult.SUCCESS)

                    // Called with display updates allowed; whether the address is actually shown
                    // still depends on shouldDisplayBackendSnapshot.
                    handleBackendAddress(msg)

                    // Cancel the reconnect watchdog and reconnect phase — sing-box reconnected successfully
                    manager.singboxReconnectWatchdog?.cancel()
                    // The watchdog and reconnect phase are cancelled and nulled on every accepted
                    // CONNECTED, including a first connect where both are usually already null;
                    // the safe-call cancel makes that a no-op.
                    manager.singboxReconnectWatchdog = null
                    manager.reconnectPhaseJob?.cancel()
                    manager.reconnectPhaseJob = null

                    manager.connectionLogger.success(ConnectionStep.ESTABLISHING_TUNNEL, "Connected to server")

                    // NETWORK RECOVERY: Check if sing-box auto-reconnected during recovery mode
                    if (manager.networkRecovery.awaitingRecovery) {
                        // The recovery branch is checked before the Reconnecting branch, so when
                        // both hold, the recovery handling wins and no Connected state is built
                        // here. The timeout is cancelled rather than left to run, and
                        // activeReconnectInFlight is cleared, which also changes
                        // shouldTrustPendingAutoSelection.
                        Log.i("DradeDex.VpnConnMgr", "[OK] Network recovery successful! sing-box reconnected to backend")
                        manager.connectionLogger.success(null, "Network recovered, VPN reconnected")

                        // Cancel reconnect timeout (don't force-kill!)
                        manager.reconnectTimeoutJob?.cancel()
                        manager.reconnectTimeoutJob = null
                        manager.activeReconnectInFlight = false
                        manager.resetReconnectLoopTracker()

                        // Called only after the timeout job, in-flight flag and loop tracker are
                        // cleared, so exitRecovery starts from a settled reconnect state.
                        manager.networkRecovery.exitRecovery(true)
                    } else if (manager._vpnState.value is VpnState.Reconnecting) {
                        // AUTO-RECONNECT: sing-box reconnected during debounce period
                        Log.i("DradeDex.VpnConnMgr", "[OK] sing-box reconnected during recovery debounce")
                        // Taken when the state is Reconnecting but no recovery is pending. The
                        // timeout is cleared, then the state is moved straight back to Connected.
                        manager.connectionLogger.success(null, "Quick recovery, connection restored")

                        // Cancel the pending reconnect timeout
                        manager.reconnectTimeoutJob?.cancel()
                        manager.reconnectTimeoutJob = null
                        manager.activeReconnectInFlight = false
                        manager.resetReconnectLoopTracker()

                        // Transition back to Connected (preserve connectedAt to avoid timer reset)
                        val previousState = manager._vpnState.value
                        // Keeps the original connectedAt from the previous state, falling back to
                        // the manager's connectionTime, so the connected timer does not restart
                        // after a brief reconnect.
                        val connectedAt = VpnStateTransitions.preserveConnectedAt(
                            previousState,
                            manager.connectionTime,
                        )
                        val reconnectState: VpnState = VpnState.Connected(connectedAt, manager._currentServer.value)
                        // The breadcrumb is recorded before the state is applied, so it pairs the
                        // old Reconnecting state with the new Connected one.
                        VpnStateTransitions.addStateTransitionBreadcrumb(
                            previousState,
                            reconnectState,
                            "singbox_reconnected_debounce",
                        )

                        // Applied through the network-recovery setter with a reason tag rather
                        // than by writing _vpnState directly.
                        manager.applyNetworkRecoveryVpnState(reconnectState, "singbox_reconnected_debounce")

                        // Launched and not awaited; the next log line is processed immediately
                        // while the debounce recovery runs on the manager's scope.
                        manager.scope.launch { manager.reconnectDebounceRecovery() }
                    }
                }

                LogEvent.HYSTERIA2_DISCONNECTED -> {
                    // First 100 chars of the message as reason
                    val tunnelErrorReason = msg.take(100)
                    // Tracked before the cancellation guard, so the state machine sees disconnects
                    // of cancelled attempts too.
                    manager.trackStateMachine(
                        VpnEvent.Hysteria2Disconnected(tunnelErrorReason),
                        "msg=${msg.take(60)}",
                    )

                    // IMMUNITY: Ignore DISCONNECTED if connection was cancelled
                    if (manager.connectionCancelled) {
                        Log.d(
                            "DradeDex.VpnConnMgr",
                            "[DISC] Ignoring HYSTERIA2_DISCONNECTED -- connection cancelled (msg=${msg.take(80)})",
                        )
                        continue
                    }

                    // Everything from here runs only for a live, uncancelled attempt; the
                    // disconnect is then recorded for the reconnect-loop tracker.
                    SentryLogcatAdapter.w("DradeDex.VpnConnMgr", "[DISC] HYSTERIA2 DISCONNECTED! msg=$msg")
                    manager.connectionLogger.warning(ConnectionStep.ESTABLISHING_TUNNEL, "Server connection lost")

                    // Record disconnect for reconnect-loop tracking
                    manager.markDisconnectForLoopTracker()

                    // GRACEFUL HANDOVER: If user was Connected, start grace period.
                    // Only if grace period expires does the user see "Reconnecting".
                    if (manager._vpnState.value is VpnState.Connected) {
                        // The grace period starts only from Connected. In Connecting or
                        // Reconnecting, a disconnect is logged and counted but changes nothing
                        // else here.
                        SentryLogcatAdapter.w("DradeDex.VpnConnMgr", "[GRACE] Was Connected → starting 3s grace period (UI stays green, KS active)")
                        manager.connectionLogger.info(null, "Grace period started (3s) — waiting for auto-reconnect")

                        // Cancel any previous grace period
                        manager.gracePeriodJob?.cancel()
                        // Any earlier grace job is cancelled first, so two DISCONNECTED lines in a
                        // row restart the window instead of running two expiry handlers.
                        manager.gracePeriodJob = manager.scope.launch { manager.gracePeriodExpiry() }
                    }
                }

                LogEvent.HYSTERIA2_LB_INFO -> {
                    // The label is picked from the message text, the same test used for the
                    // CONNECTED protocol name.
                    val protocolTag = if (SingBoxLogParser.isVlessLbMessage(msg)) "VLESS-LB" else "HYSTERIA2-LB"
                    android.util.Log.i("DradeDex.VpnConnMgr", "[EVENT] $protocolTag: $msg")
                    // Intercept tls_sni line from sing-box output
                    if (SingBoxLogParser.isTlsSniOverride(msg)) {
                        // Only a non-null SNI domain overwrites lastSniHost; the value then stays
                        // until the next override and is read by handleBackendAddress in gateway
                        // mode.
                        val sniDomain = SingBoxLogParser.extractSniDomain(msg)
                        if (sniDomain != null) {
                            manager.lastSniHost = sniDomain
                            Log.i("DradeDex.VpnConnMgr", "[GATEWAY] tls_sni override captured: $sniDomain")
                        }
                    }
                    // Detect discovery start from the LB plugin's log lines
                    if (!manager.discoveryPhaseStarted &&
                        (
                            msg.contains("performing initial discovery", ignoreCase = true) ||
                                msg.contains("discoverAndConnect", ignoreCase = true) ||
                                msg.contains("discovering backend from LB", ignoreCase = true) ||
                                msg.contains("Sending discovery request", ignoreCase = true)
                            )
                    ) {
                        // The same four case-insensitive substrings mark the start of discovery.
                        // The event is tracked only while discoveryPhaseStarted is still false, so
                        // it fires at most once until the flag is reset.
                        val discoveryStartMsg = msg.take(100)
                        manager.trackStateMachine(VpnEvent.DiscoveryPhaseStarted(discoveryStartMsg))
                    }
                    // The flag is set in this second check, after the event above has been tracked
                    // for the same line.
                    if (!manager.discoveryPhaseStarted &&
                        (
                            msg.contains("performing initial discovery", ignoreCase = true) ||
                                msg.contains("discoverAndConnect", ignoreCase = true) ||
                                msg.contains("discovering backend from LB", ignoreCase = true) ||
                                msg.contains("Sending discovery request", ignoreCase = true)
                            )
                    ) {
                        manager.discoveryPhaseStarted = true
                        Log.d("DradeDex.VpnConnMgr", "[DISC] Discovery phase initiated (Go Start() confirmed)")
                    }
                }

                LogEvent.DISCOVERY_BACKEND_FOUND -> {
                    // Intermediate step: backend address found by LB, but tunnel NOT yet connected.
                    val foundMsg = SingBoxLogParser.extractBackendAddress(msg)?.displayAddress ?: msg.take(80)
                    manager.trackStateMachine(VpnEvent.DiscoveryBackendFound(foundMsg))
                    Log.i("DradeDex.VpnConnMgr", "[DISC] Backend found (intermediate): $msg")
                    // Finding a backend also counts as discovery having started, even if no LB
                    // start line was seen.
                    manager.discoveryPhaseStarted = true
                    val discoveredBackend = SingBoxLogParser.extractBackendAddress(msg)
                    // Geo is resolved only when the parser produced an FQDN; otherwise the current
                    // geo state is left as it is.
                    discoveredBackend?.fqdn?.let { updateCurrentServerGeo(it) }
                    // Log each discovered backend only once
                    val backendAddr = discoveredBackend?.displayAddress ?: msg.take(80)
                    // Compared only with the last logged backend, so a repeated backend is logged
                    // once, but alternating backends A, B, A log three times.
                    if (backendAddr != manager.lastLoggedDiscoveredBackend) {
                        manager.lastLoggedDiscoveredBackend = backendAddr
                        // The outbound label appears only when a selected outbound exists and
                        // humanizeOutbound returns a non-null name; otherwise the generic message
                        // is used.
                        manager.connectionLogger.info(
                            ConnectionStep.ESTABLISHING_TUNNEL,
                            manager.currentSelectedOutbound?.let(manager::humanizeOutbound)?.let { outbound ->
                                "Server found via $outbound, connecting..."
                            } ?: "Server found, connecting...",
                        )
                    }
                }

                LogEvent.DISCOVERY_SUCCESS -> {
                    // Tracked with the current connection generation before the cancellation
                    // guard.
                    manager.trackStateMachine(
                        VpnEvent.DiscoverySucceeded(manager.connectionGeneration),
                        "msg=${msg.take(60)}",
                    )

                    // IMMUNITY: Ignore DISCOVERY_SUCCESS if connection was cancelled
                    if (manager.connectionCancelled) {
                        Log.d(
                            "DradeDex.VpnConnMgr",
                            "[DISC] Ignoring DISCOVERY_SUCCESS -- connection cancelled (msg=${msg.take(80)})",
                        )
                        continue
                    }

                    Log.i("DradeDex.VpnConnMgr", "[OK] DISCOVERY SUCCESS! msg=$msg")
                    // Marks discovery as started and succeeded and completes the signal, but
                    // publishes no backend address; that comes only from CONNECTED lines.
                    manager.discoveryPhaseStarted = true
                    manager.discoverySucceeded = true
                    manager.discoverySignal.complete(DiscoveryResult.SUCCESS)
                    manager.connectionLogger.success(ConnectionStep.ESTABLISHING_TUNNEL, "Connection verified")
                }

                // A chain of early exits runs before any teardown: circuit breaker, user
                // cancellation, shutdown, recovery ownership, inactive protocol, stale failure
                // after success and the sibling hold. Unlike the other branches, the
                // DiscoveryFailed event is tracked only after all of these, so a failure ignored
                // by any guard never reaches the state machine.
                LogEvent.DISCOVERY_FAILURE -> {
                    // CIRCUIT BREAKER: ignore the failure when the breaker says so.
                    if (manager.checkDiscoveryCircuitBreaker()) continue

                    // IMMUNITY: Ignore DISCOVERY_FAILURE if user explicitly cancelled the connection.
                    if (manager.connectionCancelled) {
                        // Even a genuine failure is dropped once the user cancelled, so teardown
                        // is left to the cancel path.
                        Log.d(
                            "DradeDex.VpnConnMgr",
                            "[DISC] Ignoring DISCOVERY_FAILURE -- connection cancelled by user (msg=${msg.take(80)})",
                        )
                        continue
                    }

                    // SHUTDOWN GUARD: If stopRequested === true, the service is being intentionally terminated.
                    if (manager.stopRequested.get()) {
                        // stopRequested is also set by the loop and HMAC paths, so a failure that
                        // follows either of them is ignored here.
                        Log.d(
                            "DradeDex.VpnConnMgr",
                            "[DISC] Ignoring DISCOVERY_FAILURE -- service shutdown in progress (stopRequested=true, msg=${msg.take(80)})",
                        )
                        continue
                    }

                    // RECOVERY/RECONNECT GUARD: During network recovery or active reconnect,
                    // discovery failures are left to the recovery path.
                    val stateBeforeDiscovery = manager._vpnState.value
                    // Recovery owns the failure when the UI state is Reconnecting or recovery is
                    // pending; either one alone is enough.
                    val recoveryOwned =
                        stateBeforeDiscovery is VpnState.Reconnecting ||
                            manager.networkRecovery.awaitingRecovery
                    // Reports the ownership decision with the recovery flags, the
                    // service-destroyed arm flag and the pre-state class name; the current
                    // generation fills both generation arguments.
                    ControlPlaneTelemetry.observeFatalDiscoveryRecoveryOwnedParity(
                        "log_handler_recovery_owned",
                        recoveryOwned,
                        manager.networkRecovery.awaitingRecovery,
                        manager.networkRecovery.awaitingAutoReconnect,
                        manager.serviceDestroyedRecoveryArmed.get(),
                        manager.connectionGeneration,
                        manager.connectionGeneration,
                        "pre=${stateBeforeDiscovery::class.java.simpleName}",
                    )
                    if (recoveryOwned) {
                        Log.d(
                            "DradeDex.VpnConnMgr",
                            "[DISC] Ignoring DISCOVERY_FAILURE during recovery/reconnect (state=${stateBeforeDiscovery::class.java.simpleName}, msg=${msg.take(80)})",
                        )
                        continue
                    }

                    // Ignore failures of a protocol that urltest did not select.
                    if (shouldIgnoreInactiveProtocolFailure(msg)) continue

                    // STALE DISCOVERY GUARD: discovery already succeeded, don't tear down a working tunnel.
                    if (manager.discoverySucceeded) {
                        // With discovery already marked successful, a failure line is treated as
                        // stale and the working tunnel is kept.
                        Log.d(
                            "DradeDex.VpnConnMgr",
                            "[DISC] Ignoring DISCOVERY_FAILURE after successful connect (stale message, tunnel is fine): ${msg.take(80)}",
                        )
                        continue
                    }

                    // Captured when the line is handled and passed to the policy, the sibling hold
                    // and the fatal handler, so later work can compare it against the generation
                    // current at that time.
                    val teardownGeneration = manager.connectionGeneration
                    // Computed once and reused both by the teardown policy and by the key-refresh
                    // guard further down.
                    val authRelatedDiscoveryFailure = SingBoxLogParser.isAuthRelatedDiscoveryFailure(msg)
                    // Folds the auth flag and the four account-class detectors (device limit,
                    // device blocked, subscription expired, quota) into one boolean for the
                    // policy.
                    val authOrAccountTerminalDiscoveryLog =
                        FatalDiscoveryTeardownPolicy.isAuthOrAccountTerminalDiscoveryLog(
                            msg,
                            authRelatedDiscoveryFailure,
                            SingBoxLogParser.isDeviceLimitError(msg),
                            SingBoxLogParser.isDeviceBlockedError(msg),
                            SingBoxLogParser.isSubscriptionExpiredError(msg),
                            SingBoxLogParser.isQuotaExceededError(msg),
                        )
                    // Snapshot of the internal machine state; Preparing, WaitingForDiscovery and
                    // AwaitingDataExchange are collapsed into one "still connecting" argument.
                    val machineState = manager.stateMachine.state
                    // Only the HOLD_SIBLING_FIRST action is acted on here; any other action falls
                    // through to the existing fatal path below.
                    val fatalDecision = FatalDiscoveryTeardownPolicy.evaluate(
                        teardownGeneration,
                        manager.connectionGeneration,
                        Settings.vpnIntendedOn,
                        manager.userOffLatch,
                        SmClusterCutover.stopEngineKeepProtectionEnabled,
                        manager.internalReconnectInProgress,
                        BoxService.hasIdentitySafeKeptPfd(),
                        machineState is InternalConnectionState.Preparing ||
                            machineState is InternalConnectionState.WaitingForDiscovery ||
                            machineState is InternalConnectionState.AwaitingDataExchange,
                        authOrAccountTerminalDiscoveryLog,
                        manager.stopRequested.get(),
                        ArmRuntimeReconnectPolicy.latchAgeMs(
                            manager.internalReconnectArmedAtMs,
                            System.currentTimeMillis(),
                        ),
                    )

                    if (fatalDecision.action == FatalDiscoveryTeardownPolicy.Action.HOLD_SIBLING_FIRST) {
                        SentryLogcatAdapter.w(
                            "DradeDex.VpnConnMgr",
                            "[H1-R2b] HOLD_SIBLING_FIRST gen=$teardownGeneration reason=${fatalDecision.reason} msg=${msg.take(
                                80,
                            )}",
                        )
                        // A held failure arms the sibling hold and stops here: no DiscoveryFailed
                        // event, no discovery signal completion and no teardown.
                        manager.armFatalDiscoverySiblingHold(teardownGeneration)
                        continue
                    }

                    SentryLogcatAdapter.w(
                        "DradeDex.VpnConnMgr",
                        "[H1-R2b-DECLINE] RUN_EXISTING_FATAL gen=$teardownGeneration reason=${fatalDecision.reason}",
                    )

                    // Parsed once for the event and the error log; an identical parse is stored on
                    // the manager at discoveryFailureReason.
                    val discoveryErrorReason = SingBoxLogParser.extractErrorReason(msg)
                    val fatalIsNetwork = SingBoxLogParser.isNetworkRelatedFailure(msg)

                    // Uses the extracted reason or, when none is found, the first 100 characters
                    // of the line.
                    manager.trackStateMachine(
                        VpnEvent.DiscoveryFailed(
                            discoveryErrorReason ?: msg.take(100),
                            fatalIsNetwork,
                            manager.discoverySucceeded,
                        ),
                        "msg=${msg.take(60)}",
                    )
                    // Set after tracking so later LB start lines no longer emit
                    // DiscoveryPhaseStarted.
                    manager.discoveryPhaseStarted = true

                    SentryLogcatAdapter.e("DradeDex.VpnConnMgr", "[FAIL] DISCOVERY FAILED! gen=$teardownGeneration msg=$msg")
                    // May be null; the error-code choice and the final error log below read this
                    // field.
                    manager.discoveryFailureReason = SingBoxLogParser.extractErrorReason(msg)

                    // NETWORK-RELATED DISCOVERY FAILURE GUARD:
                    // After a previous success, a network failure enters recovery mode
                    // instead of a full teardown.
                    val isNetworkFailure = SingBoxLogParser.isNetworkRelatedFailure(msg)
                    val hadPreviousSuccess = manager.discoverySucceeded

                    // Entered only with a prior success and no recovery already pending; recovery
                    // mode is started instead of teardown.
                    if (isNetworkFailure && hadPreviousSuccess && !manager.networkRecovery.awaitingRecovery) {
                        SentryLogcatAdapter.w("DradeDex.VpnConnMgr", "[RETRY] Network-related failure while connected -- entering recovery mode")
                        manager.connectionLogger.warning(
                            ConnectionStep.ESTABLISHING_TUNNEL,
                            "Network lost, waiting for recovery...",
                        )
                        manager.startNetworkRecoveryMode()
                        continue
                    }

                    // NETWORK-RELATED FAILURE ON INITIAL CONNECT.
                    // With a validated physical network the server is treated as unreachable;
                    // otherwise the service stops and waits for connectivity.
                    if (isNetworkFailure && !hadPreviousSuccess && !manager.networkRecovery.awaitingRecovery) {
                        // A network-type failure on a validated physical network is treated as the
                        // server being unreachable; the blocked handler receives the teardown
                        // generation and the discovery signal is not completed here.
                        if (manager.networkRecovery.hasValidatedPhysicalNetwork()) {
                            SentryLogcatAdapter.w(
                                "DradeDex.VpnConnMgr",
                                "[BLOCKED] Initial discovery network failure while physical network is validated -- treating as server/provider reachability failure, not as lost connectivity",
                            )
                            manager.connectionLogger.error(
                                ConnectionStep.ESTABLISHING_TUNNEL,
                                "Server unreachable on this network",
                                discoveryErrorReason ?: msg.take(200),
                                "NET_BLOCKED",
                            )
                            manager.handleInitialConnectBlockedOnValidatedNetwork(teardownGeneration, msg)
                            continue
                        }

                        // Without a validated network the attempt is abandoned and left to network
                        // recovery.
                        SentryLogcatAdapter.w(
                            "DradeDex.VpnConnMgr",
                            "[RETRY] Network failure on initial connect (ISP block?) -- stopping service, will auto-reconnect when network returns (Mullvad model)",
                        )
                        manager.connectionLogger.warning(
                            ConnectionStep.ESTABLISHING_TUNNEL,
                            "Network unavailable, waiting for connectivity...",
                        )

                        // Setting connectionCancelled makes the cancellation guards in this class
                        // ignore later CONNECTED, DISCONNECTED, DISCOVERY_SUCCESS,
                        // DISCOVERY_FAILURE and HMAC lines until the manager clears it. The flags
                        // are set and the signal completed before connectJob is cancelled.
                        manager.connectionCancelled = true
                        manager.discoveryFailed = true
                        manager.discoverySignal.complete(DiscoveryResult.FAILED)

                        // Cancel the running connect attempt
                        val oldConnectJob = manager.connectJob
                        // Only an active job is cancelled and cleared; a finished job reference is
                        // left in place.
                        if (oldConnectJob?.isActive == true) {
                            Log.d("DradeDex.VpnConnMgr", "[RETRY] Cancelling connectJob for network recovery")
                            oldConnectJob.cancel()
                            manager.connectJob = null
                        }

                        // Recovery is launched on the manager's scope and not awaited.
                        manager.scope.launch { manager.networkRecoveryAfterDiscovery() }
                        continue
                    }

                    // AUTH-RELATED DISCOVERY FAILURE GUARD
                    if (authRelatedDiscoveryFailure && !manager.discoveryKeyRefreshAttempted) {
                        // The refresh is tried only while discoveryKeyRefreshAttempted is false;
                        // this branch neither completes the discovery signal nor marks discovery
                        // as failed, leaving that to the refresh path.
                        SentryLogcatAdapter.w(
                            "DradeDex.VpnConnMgr",
                            "[REFRESH] Discovery failure looks auth-related -- attempting key refresh",
                        )
                        manager.connectionLogger.warning(
                            ConnectionStep.ESTABLISHING_TUNNEL,
                            "Authentication issue, refreshing credentials...",
                        )

                        manager.attemptDiscoveryKeyRefreshAndReconnect("DISCOVERY_AUTH_FAIL", msg)
                        continue
                    }

                    // The terminal path: the failure is recorded and the signal completed with
                    // FAILED before the error is logged and teardown starts.
                    manager.discoveryFailed = true
                    manager.discoverySignal.complete(DiscoveryResult.FAILED)

                    // For example, a reason containing "nxdomain" in any case gives
                    // DISC_DNS_FAILED, while a null reason or any other text gives DISC_FAILED.
                    val errorCode =
                        if (manager.discoveryFailureReason
                                ?.contains("NXDOMAIN", ignoreCase = true) == true
                        ) {
                            "DISC_DNS_FAILED"
                        } else {
                            "DISC_FAILED"
                        }
                    // The fatal handler launched after this log is the only stop owner on this
                    // path and receives the generation captured before the guards.
                    manager.connectionLogger.error(
                        ConnectionStep.ESTABLISHING_TUNNEL,
                        "Could not reach server",
                        manager.discoveryFailureReason,
                        errorCode,
                    )

                    // Single-owner stop/finalization for this fatal path.
                    manager.scope.launch { manager.handleFatalDiscoveryFailure(teardownGeneration) }
                }

                // Only logged; no state or signal changes.
                LogEvent.DISCOVERY_INFO -> {
                    // General discovery messages not covered by the specific events above.
                    Log.i("DradeDex.VpnConnMgr", "[EVENT] DISCOVERY: $msg")
                }

                LogEvent.HMAC_ERROR -> {
                    // HMAC/SIGNATURE ERROR — attempt key refresh + reconnect before giving up.
                    val hmacReason = msg.take(200)
                    // Tracked with up to 200 characters before the cancellation guard.
                    manager.trackStateMachine(VpnEvent.HmacError(hmacReason))

                    if (manager.connectionCancelled) {
                        Log.d("DradeDex.VpnConnMgr", "[DISC] Ignoring HMAC_ERROR -- connection cancelled by user")
                        continue
                    }

                    SentryLogcatAdapter.e("DradeDex.VpnConnMgr", "[FAIL] HMAC/SIGNATURE ERROR msg=$msg")

                    // discoveryKeyRefreshAttempted is shared with the auth-related
                    // discovery-failure path, so if that path already refreshed the key, the first
                    // HMAC error goes straight to session-kicked handling.
                    if (!manager.discoveryKeyRefreshAttempted) {
                        SentryLogcatAdapter.w(
                            "DradeDex.VpnConnMgr",
                            "[REFRESH] HMAC error -- attempting discovery key refresh (first time)",
                        )
                        manager.connectionLogger.warning(
                            ConnectionStep.ESTABLISHING_TUNNEL,
                            "Authentication issue, refreshing credentials...",
                        )
                        manager.attemptDiscoveryKeyRefreshAndReconnect("HMAC_ERROR", msg)
                    } else {
                        // Already tried refresh and still failing → SessionKicked
                        SentryLogcatAdapter.e(
                            "DradeDex.VpnConnMgr",
                            "[FAIL] HMAC error persists after key refresh -- SessionKicked",
                        )
                        // The same compareAndSet guard as the loop path, so only one stop is
                        // started however many HMAC lines follow.
                        if (manager.stopRequested.compareAndSet(false, true)) {
                            // A missing user or missing paid flag counts as not paid.
                            val isPaid = manager.secureStorage.user.value?.isPaid ?: false
                            manager.scope.launch {
                                manager.handleHmacSessionKicked(msg, isPaid)
                            }
                        }
                    }
                }

                // Both DIAL_AUTH_FAILED and AUTH_FAILED call handleAuthFailedError, but they are
                // tracked with different AuthErrorType values. The auth and account branches from
                // here on have no cancellation or stop guard; they always track and delegate.
                LogEvent.DIAL_AUTH_FAILED -> {
                    val authDialReason = msg.take(200)
                    manager.trackStateMachine(
                        VpnEvent.AuthFailed(
                            AuthErrorType.DIAL_AUTH_FAILED,
                            authDialReason,
                        ),
                    )
                    SentryLogcatAdapter.e("DradeDex.VpnConnMgr", "[FAIL] HYSTERIA2 AUTH REJECTED! msg=$msg")
                    manager.handleAuthFailedError(msg)
                }

                // Each account-class branch below follows the same pattern: track a dedicated
                // event, report the line, then delegate to its manager handler with the raw
                // message.
                LogEvent.DEVICE_LIMIT -> {
                    manager.trackStateMachine(VpnEvent.DeviceLimitExceeded())
                    SentryLogcatAdapter.e("DradeDex.VpnConnMgr", "[FAIL] DEVICE LIMIT EXCEEDED! msg=$msg")
                    manager.handleDeviceLimitError(msg)
                }

                LogEvent.DEVICE_BLOCKED -> {
                    manager.trackStateMachine(VpnEvent.DeviceBlocked())
                    SentryLogcatAdapter.e("DradeDex.VpnConnMgr", "[FAIL] DEVICE BLOCKED! msg=$msg")
                    manager.handleDeviceBlockedError(msg)
                }

                LogEvent.SUBSCRIPTION_EXPIRED -> {
                    manager.trackStateMachine(VpnEvent.SubscriptionExpired())
                    SentryLogcatAdapter.e("DradeDex.VpnConnMgr", "[FAIL] SUBSCRIPTION EXPIRED! msg=$msg")
                    manager.handleSubscriptionExpiredError(msg)
                }

                LogEvent.QUOTA_EXCEEDED -> {
                    manager.trackStateMachine(VpnEvent.QuotaExceeded())
                    SentryLogcatAdapter.e("DradeDex.VpnConnMgr", "[FAIL] QUOTA EXCEEDED! msg=$msg")
                    manager.handleQuotaExceededError(msg)
                }

                LogEvent.AUTH_FAILED -> {
                    manager.trackStateMachine(
                        VpnEvent.AuthFailed(AuthErrorType.AUTH_FAILED, msg.take(200)),
                    )
                    SentryLogcatAdapter.e("DradeDex.VpnConnMgr", "[FAIL] AUTH FAILED! msg=$msg")
                    manager.handleAuthFailedError(msg)
                }

                // Tracked with the first 200 characters of the line.
                LogEvent.SESSION_KICKED -> {
                    manager.trackStateMachine(
                        VpnEvent.SessionKicked(msg.take(200)),
                    )
                    SentryLogcatAdapter.e("DradeDex.VpnConnMgr", "[FAIL] SESSION KICKED! msg=$msg")
                    manager.handleSessionKickedError(msg)
                }

                LogEvent.ACCOUNT_SUSPENDED -> {
                    manager.trackStateMachine(VpnEvent.AccountSuspended())
                    SentryLogcatAdapter.e("DradeDex.VpnConnMgr", "[FAIL] ACCOUNT SUSPENDED/BANNED! msg=$msg")
                    manager.handleAccountSuspendedError(msg)
                }

                // Delegates the full line; the event itself carries no message.
                LogEvent.TIMESTAMP_ERROR -> {
                    manager.trackStateMachine(VpnEvent.TimestampError())
                    SentryLogcatAdapter.e("DradeDex.VpnConnMgr", "[FAIL] TIMESTAMP ERROR! msg=$msg")
                    manager.handleTimestampError(msg)
                }

                // Logged with the current UI state's class name and otherwise ignored, whatever
                // the connection state.
                LogEvent.CONNECTION_REFUSED -> {
                    // Non-critical traffic noise: only logged.
                    val currentState = manager._vpnState.value
                    Log.d(
                        "DradeDex.VpnConnMgr",
                        "[IGNORE] CONNECTION_REFUSED in ${currentState::class.java.simpleName} " +
                            "(non-hysteria2-lb traffic noise): ${msg.take(100)}",
                    )
                }

                // Same treatment as CONNECTION_REFUSED: a debug log only.
                LogEvent.TLS_ERROR -> {
                    // Non-critical traffic noise: only logged.
                    val currentState = manager._vpnState.value
                    Log.d(
                        "DradeDex.VpnConnMgr",
                        "[IGNORE] TLS_ERROR in ${currentState::class.java.simpleName} " +
                            "(non-hysteria2-lb traffic noise): ${msg.take(100)}",
                    )
                }

                LogEvent.GENERIC_ERROR -> {
                    // Every generic error is reported through the Sentry logcat adapter before
                    // filtering, so DNS noise is still reported even though it is dropped below.
                    SentryLogcatAdapter.e("DradeDex.SingBox", "[FAIL] $msg")
                    // DNS exchange failures for hosts that are not VPN-critical are app noise.
                    if (msg.contains("dns:", ignoreCase = true) &&
                        msg.contains("exchange failed", ignoreCase = true)
                    ) {
                        // Lowercased with Locale.ROOT so the host check does not depend on the
                        // device locale; DNS exchange failures for hosts that are not VPN-critical
                        // end here.
                        val lowerMsg = msg.lowercase(Locale.ROOT)
                        if (!SingBoxLogParser.isVpnCriticalHost(lowerMsg)) {
                            Log.d("DradeDex.SingBox", "[IGNORE] app DNS exchange noise: ${msg.take(120)}")
                            continue
                        }
                    }
                    // Only lines containing "fatal" or "failed" reach the UI log, and only through
                    // the shared rate limiter key.
                    if (msg.contains("fatal", ignoreCase = true) || msg.contains("failed", ignoreCase = true)) {
                        // For example, errors at 0 ms, 1500 ms and 2100 ms: the first is shown,
                        // the second is not, and the third is not either, because the limiter
                        // recorded 1500 ms as the last time even though it was suppressed.
                        if (shouldEmitUiLog("generic_tunnel_error", 2_000)) {
                            manager.connectionLogger.warning(null, "Tunnel error", msg.take(100))
                        }
                    }
                }

                LogEvent.NONE -> Unit
            }
        }
    }

    /**
     * Returns true only in dual-protocol mode when the line names an outbound that differs from a
     * non-blank urltest selection. With no tag in the line, or no selection yet, the CONNECTED is
     * accepted. For example, with "proxy-hy2" selected, a CONNECTED tagged "proxy-vless" is
     * ignored.
     */
    private fun shouldIgnoreInactiveConnectedEvent(msg: String): Boolean {
        if (!manager.profileBridge.dualProtocolEnabled()) return false
        val outboundTag = SingBoxLogParser.extractOutboundTag(msg) ?: return false
        val selectedOutbound = normalizedSelectedOutbound()
        return when {
            selectedOutbound == outboundTag -> false
            selectedOutbound == null -> {
                // Let urltest make the decision, but remember the candidate's backend.
                Log.d(
                    "DradeDex.VpnConnMgr",
                    "[PROTOCOL] Collecting ${manager.humanizeOutbound(outboundTag)} connected candidate before urltest selection is reported",
                )
                false
            }
            else -> {
                Log.d(
                    "DradeDex.VpnConnMgr",
                    "[PROTOCOL] Ignoring ${manager.humanizeOutbound(outboundTag)} connected probe because urltest selected ${manager.humanizeOutbound(
                        selectedOutbound,
                    ) ?: "none"}",
                )
                true
            }
        }
    }

    /**
     * The outbound tag is inferred from the message text, not from extractOutboundTag: a VLESS LB
     * line maps to proxy-vless and any hysteria2-lb line to proxy-hy2. Lines matching neither are
     * never ignored. A failure is ignored when another outbound is selected, or when nothing is
     * selected yet and a pending auto-selection is trusted.
     */
    private fun shouldIgnoreInactiveProtocolFailure(msg: String): Boolean {
        if (!manager.profileBridge.dualProtocolEnabled()) return false

        val outboundTag =
            when {
                SingBoxLogParser.isVlessLbMessage(msg) -> "proxy-vless"
                msg.contains("hysteria2-lb", ignoreCase = true) -> "proxy-hy2"
                else -> return false
            }
        val selectedOutbound = normalizedSelectedOutbound()
        return when {
            selectedOutbound == outboundTag -> false
            selectedOutbound == null && shouldTrustPendingAutoSelection() -> {
                Log.d(
                    "DradeDex.VpnConnMgr",
                    "[PROTOCOL] Ignoring $outboundTag failure before urltest selection; waiting for sibling Auto candidate",
                )
                true
            }
            selectedOutbound != null -> {
                Log.d(
                    "DradeDex.VpnConnMgr",
                    "[PROTOCOL] Ignoring $outboundTag failure while urltest selected $selectedOutbound",
                )
                true
            }
            else -> false
        }
    }

    /**
     * A blank selection is treated the same as no selection.
     */
    private fun normalizedSelectedOutbound(): String? {
        return manager.currentSelectedOutbound?.takeIf { it.isNotBlank() }
    }

    /**
     * Trusted while the UI state is Connecting or Reconnecting, or, in any other state, while
     * recovery, an active reconnect or an internal reconnect is in progress.
     */
    private fun shouldTrustPendingAutoSelection(): Boolean {
        return when (manager._vpnState.value) {
            is VpnState.Connecting, is VpnState.Reconnecting -> true
            else ->
                manager.networkRecovery.awaitingRecovery ||
                    manager.activeReconnectInFlight ||
                    manager.internalReconnectInProgress
        }
    }

    /**
     * The map put returns the previous timestamp and stores the new one in one call, so the stored
     * time moves forward even when emission is suppressed. The first call for a key always emits.
     */
    private fun shouldEmitUiLog(key: String, minIntervalMs: Long): Boolean {
        val now = System.currentTimeMillis()
        val previous = manager.uiLogRateLimits.put(key, now)
        return previous == null || now - previous >= minIntervalMs
    }

    /**
     * Prefers the current server's id and falls back to the credential manager's id; both may be
     * null.
     */
    private fun serverIdForBackendSnapshot(): String? {
        return manager._currentServer.value?.id ?: manager.credentialManager.currentServerId.value
    }

    /**
     * Always displayable outside dual-protocol mode or when the snapshot has no tag. With a
     * selection, only the selected outbound's snapshot is shown. Without one, a snapshot from a
     * different outbound is hidden while another outbound's address is on screen; otherwise it is
     * shown.
     */
    fun shouldDisplayBackendSnapshot(snapshot: VpnConnectionManager.BackendSnapshot): Boolean {
        if (!manager.profileBridge.dualProtocolEnabled()) return true
        val snapshotOutbound = snapshot.outboundTag ?: return true
        val selectedOutbound = normalizedSelectedOutbound()
        return when {
            selectedOutbound != null -> snapshotOutbound == selectedOutbound
            manager.lastConnectedBackendOutbound != null &&
                manager.lastConnectedBackendOutbound != snapshotOutbound &&
                !manager._connectedBackendAddress.value.isNullOrBlank() -> {
                // Do not leak geo across protocol switches. Show nothing until
                // the new active urltest candidate reports its own backend.
                false
            }
            else -> true
        }
    }

    /**
     * Snapshots without an outbound tag are not stored; a newer snapshot for a tag replaces the
     * older one.
     */
    fun rememberBackendSnapshot(snapshot: VpnConnectionManager.BackendSnapshot) {
        snapshot.outboundTag?.let { outboundTag ->
            manager.backendSnapshotsByOutbound[outboundTag] = snapshot
        }
    }

    /**
     * Null fields are written as empty strings, which restorePersistedBackendSnapshot reads back
     * as null. A storage or JSON failure is logged and swallowed.
     */
    private fun persistDisplayedBackendSnapshot(snapshot: VpnConnectionManager.BackendSnapshot) {
        runCatching {
            val json = JSONObject()
                .put("address", snapshot.address)
                .put("fqdn", snapshot.fqdn ?: "")
                .put("outboundTag", snapshot.outboundTag ?: "")
                .put("updatedAtMs", snapshot.updatedAtMs)
                .put("serverId", snapshot.serverId ?: "")
            manager.secureStorage.saveGenericData(
                "android_backend_display_snapshot_v1",
                json.toString(),
            )
        }.onFailure { error ->
            SentryLogcatAdapter.w("DradeDex.VpnConnMgr", "[GEO] Failed to persist backend snapshot: ${error.message}")
        }
    }

    /**
     * Clears the displayed address and its outbound, so shouldDisplayBackendSnapshot afterwards
     * accepts any outbound until a selection exists.
     */
    private fun clearDisplayedBackendAddress(removePersisted: Boolean = true) {
        manager._connectedBackendAddress.value = null
        manager.lastLoggedBackendAddress = null
        manager.lastConnectedBackendOutbound = null
        if (removePersisted) {
            manager.secureStorage.removeGenericData("android_backend_display_snapshot_v1")
        }
    }

    /**
     * Clears stored snapshots, the selection and its change time, then the display;
     * removePersisted decides whether the stored snapshot survives.
     */
    fun resetBackendTracking(removePersisted: Boolean = true) {
        manager.backendSnapshotsByOutbound.clear()
        manager.currentSelectedOutbound = null
        manager.lastSelectedOutboundChangeAt = 0L
        clearDisplayedBackendAddress(removePersisted = removePersisted)
    }

    /**
     * The flow, outbound, storage and geo are written on every call; only the info log is skipped
     * when neither the address nor the outbound changed.
     */
    fun publishBackendSnapshot(
        snapshot: VpnConnectionManager.BackendSnapshot,
        reason: String? = null,
    ) {
        rememberBackendSnapshot(snapshot)
        val previousAddress = manager._connectedBackendAddress.value
        val previousOutbound = manager.lastConnectedBackendOutbound
        manager._connectedBackendAddress.value = snapshot.address
        manager.lastConnectedBackendOutbound = snapshot.outboundTag
        if (previousAddress != snapshot.address || previousOutbound != snapshot.outboundTag) {
            val outboundLabel =
                snapshot.outboundTag
                    ?.let { " via ${manager.humanizeOutbound(it)}" }
                    .orEmpty()
            val reasonLabel = reason?.let { " ($it)" }.orEmpty()
            Log.i(
                "DradeDex.VpnConnMgr",
                "[GEO] Backend address extracted: ${snapshot.address}$outboundLabel$reasonLabel",
            )
            manager.lastLoggedBackendAddress = snapshot.address
        }
        persistDisplayedBackendSnapshot(snapshot)
        // Geo is resolved from the snapshot's FQDN or, if it has none, from the current server's
        // host.
        updateCurrentServerGeo(snapshot.fqdn ?: manager._currentServer.value?.host)
    }

    /**
     * A stored snapshot for the newly selected outbound is published at once. Otherwise the
     * display is cleared only when an address is shown and it came from a different outbound, so
     * geo from one protocol is not shown under another.
     */
    fun applySelectedBackendSnapshot(
        selected: String,
        reason: String,
    ) {
        val snapshot = manager.backendSnapshotsByOutbound[selected]
        if (snapshot != null) {
            publishBackendSnapshot(snapshot, reason = reason)
            return
        }

        val previousOutbound = manager.lastConnectedBackendOutbound
        if (!manager._connectedBackendAddress.value.isNullOrBlank() && previousOutbound != selected) {
            val previousLabel = previousOutbound?.let { " from ${manager.humanizeOutbound(it)}" }.orEmpty()
            Log.i(
                "DradeDex.VpnConnMgr",
                "[GEO] Clearing backend address$previousLabel because active protocol is now ${manager.humanizeOutbound(
                    selected,
                )} and no selected snapshot is available",
            )
            clearDisplayedBackendAddress()
        }
    }

    /**
     * Returns true only when a snapshot was actually published. The early returns inside
     * runCatching exit the whole method, because runCatching is inline. A JSON or storage failure
     * removes the stored value and returns false.
     */
    fun restorePersistedBackendSnapshot(reason: String): Boolean {
        val raw = manager.secureStorage.getGenericData("android_backend_display_snapshot_v1") ?: return false
        return runCatching {
            val json = JSONObject(raw)
            val address = json.optString("address").takeIf { it.isNotBlank() } ?: return false
            val outboundTag = json.optString("outboundTag").takeIf { it.isNotBlank() }
            val fqdn = json.optString("fqdn").takeIf { it.isNotBlank() }
            val updatedAtMs = json.optLong("updatedAtMs", 0L)
            val now = System.currentTimeMillis()
            // Persisted snapshots older than 6 hours are discarded
            if (updatedAtMs <= 0L || now - updatedAtMs > 21_600_000L) {
                manager.secureStorage.removeGenericData("android_backend_display_snapshot_v1")
                return false
            }
            val snapshotServerId = json.optString("serverId").takeIf { it.isNotBlank() }
            val activeServerId = serverIdForBackendSnapshot()
            // The stored snapshot is dropped only when both server ids are known and differ; an
            // unknown id on either side is accepted.
            if (snapshotServerId != null && activeServerId != null && snapshotServerId != activeServerId) {
                manager.secureStorage.removeGenericData("android_backend_display_snapshot_v1")
                return false
            }
            val snapshot = VpnConnectionManager.BackendSnapshot(
                address = address,
                fqdn = fqdn,
                outboundTag = outboundTag,
                updatedAtMs = updatedAtMs,
                serverId = snapshotServerId,
            )
            // Remembered per outbound even when not displayable now, so a later
            // applySelectedBackendSnapshot can still publish it.
            rememberBackendSnapshot(snapshot)
            if (!shouldDisplayBackendSnapshot(snapshot)) {
                return false
            }
            publishBackendSnapshot(snapshot, reason = reason)
            true
        }.onFailure { error ->
            SentryLogcatAdapter.w("DradeDex.VpnConnMgr", "[GEO] Failed to restore backend snapshot: ${error.message}")
            manager.secureStorage.removeGenericData("android_backend_display_snapshot_v1")
        }.getOrDefault(false)
    }

    /**
     * Extract the backend address from a CONNECTED message, store it per outbound and
     * publish it when its outbound is the one to display.
     */
    private fun handleBackendAddress(msg: String, allowDisplayUpdate: Boolean = true) {
        // Falls back to the current server host when the line has no parsable backend; with
        // neither, nothing is stored. In the fallback case the host serves as both address and
        // FQDN.
        val outboundTag = SingBoxLogParser.extractOutboundTag(msg)
        val parsedAddress = SingBoxLogParser.extractBackendAddress(msg)
        val fallbackAddress = manager._currentServer.value?.host
        val displayAddress = parsedAddress?.displayAddress ?: fallbackAddress ?: return
        val fqdn = parsedAddress?.fqdn ?: fallbackAddress
        val snapshot = VpnConnectionManager.BackendSnapshot(
            address = displayAddress,
            fqdn = fqdn,
            outboundTag = outboundTag,
            updatedAtMs = System.currentTimeMillis(),
            serverId = serverIdForBackendSnapshot(),
        )
        rememberBackendSnapshot(snapshot)

        // Standby mode stores the snapshot for its outbound without touching the display, the
        // persisted value or the SNI lookup.
        if (!allowDisplayUpdate) {
            val outboundLabel =
                outboundTag
                    ?.let { " via ${manager.humanizeOutbound(it)}" }
                    .orEmpty()
            Log.d(
                "DradeDex.VpnConnMgr",
                "[GEO] Stored standby backend snapshot: $displayAddress$outboundLabel",
            )
            return
        }

        // A non-displayable snapshot is kept pending until the selection switches to its outbound,
        // through applySelectedBackendSnapshot.
        if (!shouldDisplayBackendSnapshot(snapshot)) {
            val selectedOutbound = normalizedSelectedOutbound()
            val outboundLabel =
                outboundTag
                    ?.let { " via ${manager.humanizeOutbound(it)}" }
                    .orEmpty()
            val previousLabel =
                manager.lastConnectedBackendOutbound
                    ?.let(manager::humanizeOutbound)
                    ?: "current"
            val selectionLabel =
                selectedOutbound
                    ?.let { "active ${manager.humanizeOutbound(it)} reports a backend" }
                    ?: "urltest selection"
            Log.d(
                "DradeDex.VpnConnMgr",
                "[GEO] Stored pending backend snapshot: $displayAddress$outboundLabel; keeping $previousLabel display until $selectionLabel",
            )
            return
        }

        // The reason label is set only when the address came from the server host fallback.
        publishBackendSnapshot(
            snapshot,
            reason = if (parsedAddress == null) "fallback to server.host" else null,
        )

        // Gateway mode: resolve the real backend IP from the SNI domain
        val sniDomain = manager.lastSniHost
        // Runs only after a displayed publish, when an SNI override was seen and gateway mode is
        // on; resolution happens on the IO dispatcher.
        if (sniDomain != null && manager.secureStorage.isUseGateway()) {
            Log.i("DradeDex.VpnConnMgr", "[GATEWAY] Resolving real backend IP from SNI domain: $sniDomain")
            val gen = manager.connectionGeneration
            manager.scope.launch(Dispatchers.IO) {
                try {
                    val addrs = manager.dnsResolver.resolveBackendIps(sniDomain)
                    if (addrs.isEmpty()) return@launch
                    // A result that arrives after the connection generation changed is dropped, so
                    // an older connection cannot overwrite the current display.
                    if (gen != manager.connectionGeneration) {
                        Log.d("DradeDex.VpnConnMgr", "[GATEWAY] Ignoring stale SNI backend resolution for gen=$gen")
                        return@launch
                    }
                    // Takes the first resolved address and keeps the outbound tag, timestamp and
                    // server id of the snapshot published just before.
                    val resolvedSnapshot = snapshot.copy(address = addrs.first(), fqdn = sniDomain)
                    rememberBackendSnapshot(resolvedSnapshot)
                    if (shouldDisplayBackendSnapshot(resolvedSnapshot)) {
                        publishBackendSnapshot(resolvedSnapshot, reason = "sni-resolved backend")
                    }
                } catch (error: Exception) {
                    Log.w("DradeDex.VpnConnMgr", "[GATEWAY] SNI backend resolution failed: ${error.message}")
                }
            }
        }
    }

    /**
     * Resolve the GEO of the backend actually reached: prefer the connected GEO reported
     * by libbox, fall back to the backend FQDN.
     */
    private fun updateCurrentServerGeo(backendFqdn: String? = null) {
        // The geo reported by libbox wins; the FQDN is consulted only when libbox reports none.
        val bridgeGeoCode = manager.authServiceProvider.getConnectedGeo()?.uppercase()

        if (bridgeGeoCode != null) {
            // The info log runs only when the geo changes, but the geo is applied on every call.
            if (bridgeGeoCode != manager.lastLoggedConnectedGeo) {
                Log.i("DradeDex.VpnConnMgr", "[GEO] connectedGeo from libbox: $bridgeGeoCode")
                manager.lastLoggedConnectedGeo = bridgeGeoCode
            }
            applyGeoToCurrentServer(bridgeGeoCode)
            return
        }

        if (backendFqdn != null) {
            val fqdnGeo = GeoResolver.resolveGeoFromFqdn(backendFqdn)
            if (fqdnGeo != null) {
                if (fqdnGeo != manager.lastLoggedConnectedGeo) {
                    Log.i("DradeDex.VpnConnMgr", "[GEO] connectedGeo from FQDN fallback ($backendFqdn): $fqdnGeo")
                    manager.lastLoggedConnectedGeo = fqdnGeo
                }
                applyGeoToCurrentServer(fqdnGeo)
                return
            }
        }

        // Logged once on the change to unknown; clearing lastLoggedConnectedGeo lets the next
        // known geo be logged again.
        if (manager.lastLoggedConnectedGeo != null) {
            SentryLogcatAdapter.w("DradeDex.VpnConnMgr",
                "[GEO] Could not determine connected GEO " +
                    "(bridge=null, fqdn=$backendFqdn)",
            )
            manager.lastLoggedConnectedGeo = null
        }
    }

    private fun applyGeoToCurrentServer(geoCode: String) {
        // Does nothing without a current server; a case-insensitive match with the selected
        // country code changes nothing except the one-time match log.
        val current = manager._currentServer.value ?: return
        if (current.countryCode.equals(geoCode, ignoreCase = true)) {
            if (geoCode != manager.lastLoggedMatchedGeo) {
                Log.d("DradeDex.VpnConnMgr", "[GEO] Backend GEO matches selected: $geoCode")
                manager.lastLoggedMatchedGeo = geoCode
            }
            return
        }

        // Cleared so that a later return to the selected geo logs the match again.
        manager.lastLoggedMatchedGeo = null
        // Falls back to the uppercase code when the resolver has no country name.
        val countryName = GeoResolver.geoCodeToCountryName(geoCode) ?: geoCode.uppercase()
        val oldName = current.country.ifEmpty { current.countryCode }
        Log.i(
            "DradeDex.VpnConnMgr",
            "[GEO] Actual backend GEO: $geoCode ($countryName) -- updating from ${current.countryCode} (${current.country})",
        )
        manager.connectionLogger.warning(
            null,
            "Connected to $countryName instead of $oldName",
            "The requested server was unavailable, connected to the nearest one",
        )

        // Country, uppercase code and city are all replaced, with the city set to the country
        // name. For example, a server coded DE reached through a backend resolved to NL ends up
        // with country and city set to the resolver's name for NL, or "NL" if the resolver has
        // none.
        val updatedServer =
            current.copy(
                country = countryName,
                countryCode = geoCode.uppercase(),
                city = countryName,
            )
        manager._currentServer.value = updatedServer

        // Re-emit Connected with the updated server
        val vpnState = manager._vpnState.value
        // Re-emitted only from Connected; in other states only _currentServer changes, and later
        // Connected states built from it carry the new country.
        if (vpnState is VpnState.Connected) {
            manager.applyGeoServerMutationVpnState(vpnState.copy(server = updatedServer), "geo_flag_updated")
            Log.d("DradeDex.VpnConnMgr", "[GEO] Re-emitted VpnState.Connected with updated server: ${updatedServer.countryCode}")
        }
    }
}
