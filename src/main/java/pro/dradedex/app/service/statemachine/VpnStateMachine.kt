/*
 * Drives the VPN connection lifecycle as a state machine. transition takes a VpnEvent, and
 * computeTransition picks the next InternalConnectionState together with an ordered list of
 * SideEffect values for the caller to execute; the new state is then published through a
 * StateFlow, from which the UI-facing VpnState is derived. computeTransition first checks
 * cross-cutting events in a fixed order (Layer B proof stamps, forced and watchdog teardown,
 * fail-closed errors, data-plane loss), then routes every remaining event to one handler per state
 * type. A null next state means the event is not valid in that state, and it is reported as
 * Ignored. A generation counter is bumped when a new connect attempt or server switch begins and
 * is stamped into session states, so events from an older session can be told apart. The Layer B
 * proof stamp and its clear time are kept in mutable fields next to the flow.
 */
package pro.dradedex.app.service.statemachine

import android.util.Log
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import pro.dradedex.app.domain.model.ConnectionStep
import pro.dradedex.app.domain.model.ReconnectPhase
import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.domain.model.VpnError
import pro.dradedex.app.domain.model.VpnPauseReason
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.service.HonestLayerBDeadlinePolicy

/**
 * VpnStateMachine.
 *
 * Takes events, returns new state + side effects (declarative).
 * NO service calls. NO Android context.
 *
 * Thread-safe: single-writer model (only one coroutine calls transition).
 * Readers can access the current state without synchronization (StateFlow).
 */
class VpnStateMachine(
    initialState: InternalConnectionState = InternalConnectionState.Idle,
) {
    /**
     * WATCHDOG_MS and GRACE_PERIOD_MS are never waited on here. They only travel as durations
     * inside side effects: StartWatchdog when the grace period expires, and StartGracePeriodTimer
     * when the tunnel drops while Connected. The machine keeps no timers of its own and only
     * reacts to the expiry events that are fed back in.
     */
    companion object {
        private const val TAG = "DradeDex.StateMachine"
        /**
         * 5000 ms is passed to StartWatchdog in handleGracePeriod. The matching WatchdogExpired
         * event is handled in handleReconnecting.
         */
        private const val WATCHDOG_MS = 5000L
        /**
         * 3000 ms is passed to StartGracePeriodTimer when handleConnected sees
         * Hysteria2Disconnected.
         */
        private const val GRACE_PERIOD_MS = 3000L

        /** Budget for the AwaitingDataExchange → Connected data-plane verification. */
        const val ADE_DATAPLANE_BUDGET_MS = 12000L
    }

    // ── Observable state ────────────────────────────────────────────────────
    private val _internalState = MutableStateFlow(initialState)

    /** Full internal state (type-safe, for new consumers). */
    val internalState: StateFlow<InternalConnectionState> = _internalState.asStateFlow()

    /** UI-facing state — derived from internal. */
    val vpnState: VpnState get() = _internalState.value.toVpnState()

    /** Current generation (monotonic). Used for stale event rejection. */
    private val _generation = AtomicLong(0)
    /**
     * Reads the counter directly. It changes only through nextGeneration and syncGeneration.
     * Because nextGeneration is called inside computeTransition, the counter is bumped before
     * transition publishes the state that carries the new value.
     */
    val generation: Long get() = _generation.get()

    /** Current state snapshot (synchronous read). */
    val state: InternalConnectionState get() = _internalState.value

    // ── LAYER B L1 proof stamp ──────────────────────────────────────────────
    private var layerBProofStamp = LayerBProofStamp()

    /** Current Layer B L1 proof stamp (last urltest success). */
    fun getLayerBProof(): LayerBProofStamp = layerBProofStamp

    /** Wall-clock time of the last proof-clear. */
    private var layerBProofClearWallMsInternal: Long = 0L
    /**
     * Stays 0 until the first ProofCleared event. Every ProjectLayerBProofStamp effect carries
     * this value next to the stamp, so consumers can compare the proof time with the last clear
     * time.
     */
    fun getLayerBProofClearWallMs(): Long = layerBProofClearWallMsInternal

    // ── Transition ──────────────────────────────────────────────────────────

    /**
     * Process an event, compute the next state + side effects and apply the new state.
     * Uses a pure function to compute the transition.
     */
    fun transition(event: VpnEvent): TransitionResult {
        // The snapshot is read once, and that same object is both the input to computeTransition
        // and the oldState in the result, so the log line and the result describe the same
        // starting point.
        val oldState = _internalState.value
        // Besides returning the pair, computeTransition can overwrite the proof stamp fields and
        // bump the generation counter. Calling it therefore changes this object even though the
        // state itself is only published below.
        val (newState, effects) = computeTransition(oldState, event)

        // A null next state means that neither the cross-cutting checks nor the handler for the
        // current state accepted the event. The published state is left untouched and no side
        // effects are returned.
        if (newState == null) {
            Log.w(
                TAG,
                "IGNORED: ${oldState.stateName} + ${event.eventName} → no valid transition",
            )
            // Callers get the unchanged state and the event back. This lets them tell a rejected
            // event apart from an accepted one that kept the state, which instead returns Success
            // with oldState and newState being the same object.
            return TransitionResult.Ignored(oldState, event)
        }

        // The state is published before the caller can run any of the returned effects, so
        // collectors of internalState see the new state first. StateFlow does not re-emit a value
        // equal to the current one, so accepted no-op events produce no emission.
        _internalState.value = newState
        val fromName = oldState.stateName
        val toName = newState.stateName
        // Example log line: Connected → GracePeriod [Hysteria2Disconnected]
        // effects=[StartGracePeriodTimer]. An empty effect list adds nothing after the bracket.
        val effectNames = if (effects.isNotEmpty()) {
            " effects=${effects.map { it.effectName }}"
        } else {
            ""
        }

        // Names come from the stateName, eventName and effectName extensions at the end of the
        // class, which fall back to Unknown.
        Log.i(TAG, "$fromName → $toName [${event.eventName}]$effectNames")

        // Effects are returned in the order the handler built them, and that order is part of the
        // contract. For example, teardown lists cancel jobs and recovery before stopping the box
        // service and emit the UI state last.
        return TransitionResult.Success(
            oldState = oldState,
            newState = newState,
            sideEffects = effects,
        )
    }

    /**
     * Force set state without running a transition.
     */
    fun forceState(state: InternalConnectionState) {
        // Replaces the state without consulting any handler. No side effects are produced, the
        // generation is not touched and the proof stamp is kept, so the caller must itself perform
        // any teardown or UI emission the new state implies.
        val old = _internalState.value
        // Written directly to the flow, so observers see the forced state exactly like a normal
        // transition.
        _internalState.value = state
        Log.w(TAG, "FORCE: ${old.stateName} → ${state.stateName}")
    }

    /**
     * Increment and return the new generation counter.
     */
    fun nextGeneration(): Long = _generation.incrementAndGet()

    /** Sets generation without incrementing. */
    fun syncGeneration(gen: Long) {
        // Overwrites the counter, possibly with a smaller value. The next nextGeneration call
        // returns gen + 1; for example, syncGeneration(7) followed by nextGeneration() gives 8.
        _generation.set(gen)
    }

    // ── Invariant accessors (delegated to the current InternalConnectionState) ──
    val discoveryPhaseStarted: Boolean get() = state.discoveryPhaseStarted
    /**
     * Each of these getters reads the latest snapshot separately. Reading two of them one after
     * another can therefore mix values from two states if a transition runs in between.
     */
    val discoverySucceeded: Boolean get() = state.discoverySucceeded
    val discoveryFailed: Boolean get() = state.discoveryFailed
    val dataExchangeConfirmed: Boolean get() = state.dataExchangeConfirmed
    val keyRefreshAttempted: Boolean get() = state.keyRefreshAttempted
    val authRecoveryAttempted: Boolean get() = state.authRecoveryAttempted
    val activeReconnectInFlight: Boolean get() = state.activeReconnectInFlight
    val switchInProgress: Boolean get() = state.switchInProgress
    val isGeoSwitch: Boolean get() = state.isGeoSwitch
    val failoverAttemptCount: Int get() = state.failoverAttemptCount
    /**
     * Read from the state's suppressLogEvents property. The state has no member called
     * connectionCancelled here.
     */
    val connectionCancelled: Boolean get() = state.suppressLogEvents

    // ── Pure transition function ────────────────────────────────────────────

    private fun computeTransition(
        state: InternalConnectionState,
        event: VpnEvent,
    ): Pair<InternalConnectionState?, List<SideEffect>> {
        // Layer B proof events never change the connection state; they only project the stamp.
        if (event is VpnEvent.ProofObserved) {
            // Only URLTEST proofs update the stamp. A proof from any other source returns the
            // state with no effects, which transition still reports as Success rather than
            // Ignored.
            if (event.source != ProofSource.URLTEST) return state to emptyList()
            // The stamp is replaced before the effect list is built, so ProjectLayerBProofStamp
            // carries the new wall and elapsed times together with the current clear time.
            layerBProofStamp = LayerBProofStamp(event.wallMs, event.elapsedMs, event.stampLabel)
            // Whether the proof producer stays armed depends only on the three flags carried by
            // the event and never on the machine's own state. The sender must therefore fill these
            // flags from a consistent view.
            val keep = HonestLayerBDeadlinePolicy.shouldKeepHonestProofProducerArmed(
                intentOn = event.intentOn,
                connectionCancelled = event.connectionCancelled,
                connectedOrAwaitingDataExchange = event.connectedOrAwaitingDataExchange,
            )
            // Effect order: first project the new stamp, then run the observed-proof reactions
            // with the freshness flag, then apply the arm decision tagged proof_observed.
            return state to listOf(
                SideEffect.ProjectLayerBProofStamp(layerBProofStamp, layerBProofClearWallMsInternal),
                SideEffect.RunProofObservedReactions(event.stampLabel, event.wasFresh),
                SideEffect.DesiredProofProducerArm(keep, "proof_observed"),
            )
        }
        if (event is VpnEvent.ProofCleared) {
            // Recorded before the stamp is reset. getLayerBProofClearWallMs returns this value
            // until the next clear.
            layerBProofClearWallMsInternal = event.atMs
            // A non-null label takes precedence over the cause. For example, a null label with a
            // cause constant named FOO_BAR gives cleared:foo_bar.
            val stampLabel = "cleared:${event.label ?: event.cause.name.lowercase()}"
            // Zero wall and elapsed times mark the stamp as holding no proof. Only the label
            // records why it was cleared.
            layerBProofStamp = LayerBProofStamp(0L, 0L, stampLabel)
            val keep = HonestLayerBDeadlinePolicy.shouldKeepHonestProofProducerArmed(
                intentOn = event.intentOn,
                connectionCancelled = event.connectionCancelled,
                connectedOrAwaitingDataExchange = event.connectedOrAwaitingDataExchange,
            )
            // The arm reason repeats the same cleared:… text that was put into the stamp label, so
            // the producer decision and the stamp can be matched up.
            return state to listOf(
                SideEffect.ProjectLayerBProofStamp(layerBProofStamp, layerBProofClearWallMsInternal),
                SideEffect.RunProofClearedReactions(event.cause, event.label),
                SideEffect.DesiredProofProducerArm(keep, "cleared:${event.label ?: event.cause.name.lowercase()}"),
            )
        }
        // Probe failures are accepted with no state change and no effects. They never reach the
        // per-state handlers.
        if (event is VpnEvent.ProofProbeFailed) {
            return state to emptyList()
        }
        // Recomputes only the producer arm decision from the event's flags and tags it with the
        // caller's reason. Both the stamp and the state stay as they are.
        if (event is VpnEvent.ProofProducerReconcileRequested) {
            val keep = HonestLayerBDeadlinePolicy.shouldKeepHonestProofProducerArmed(
                intentOn = event.intentOn,
                connectionCancelled = event.connectionCancelled,
                connectedOrAwaitingDataExchange = event.connectedOrAwaitingDataExchange,
            )
            return state to listOf(SideEffect.DesiredProofProducerArm(keep, event.reason))
        }
        // ForceDisconnect: from any state → Idle + full teardown.
        if (event is VpnEvent.ForceDisconnect) {
            // Checked before every state-specific rule, so even Idle or Failed go through the full
            // teardown and end in Idle. The list cancels running work first and emits Disconnected
            // last.
            return InternalConnectionState.Idle to listOf(
                SideEffect.CancelAllJobs,
                SideEffect.ForceCloseTun,
                SideEffect.StopBoxService,
                SideEffect.CleanupNetworkRecovery,
                SideEffect.ClearCredentials,
                SideEffect.StopTokenKeepAlive,
                SideEffect.RunWatchdogTeardown("force_disconnect"),
                SideEffect.EmitVpnState(VpnState.Disconnected),
            )
        }
        // TransitionWatchdogExpired: any non-Idle/non-Failed state → Idle + teardown.
        // Idle/Failed — no-op.
        if (event is VpnEvent.TransitionWatchdogExpired) {
            // Idle and Failed hold no session, so the expiry is accepted as a no-op instead of
            // repeating the teardown.
            if (state is InternalConnectionState.Idle ||
                state is InternalConnectionState.Failed
            ) {
                return state to emptyList()
            }
            // Unlike ForceDisconnect, this path neither closes the TUN, stops the box service nor
            // clears credentials. The teardown for the expired transition is left to
            // RunWatchdogTeardown, which receives the event's reason.
            return InternalConnectionState.Idle to listOf(
                SideEffect.CancelAllJobs,
                SideEffect.StopTokenKeepAlive,
                SideEffect.CleanupNetworkRecovery,
                SideEffect.RunWatchdogTeardown(event.reason),
                SideEffect.EmitVpnState(VpnState.Disconnected),
            )
        }
        // DisconnectInstantUi: instant Disconnected UI while Disconnecting/Idle/Failed.
        if (event is VpnEvent.DisconnectInstantUi) {
            // In these three states the UI is told Disconnected immediately while the internal
            // state is kept. No handler has a branch for this event, so in any other state it ends
            // as Ignored.
            if (state is InternalConnectionState.Disconnecting ||
                state is InternalConnectionState.Idle ||
                state is InternalConnectionState.Failed
            ) {
                // The same state object is returned, so the flow does not re-emit; only the UI
                // effect goes out.
                return state to listOf(SideEffect.EmitVpnState(VpnState.Disconnected))
            }
            // Other states fall through.
        }
        // Zombie-uplink heal: a live orphan TUN footprint while Idle/Failed is torn down via
        // Disconnecting; while already Disconnecting the teardown is re-run.
        if (SmClusterCutover.zombieUplinkHeal && event is VpnEvent.ConnectingOrphanTunStuck &&
            (state is InternalConnectionState.Idle || state is InternalConnectionState.Failed)
        ) {
            // Applies only when the SmClusterCutover.zombieUplinkHeal flag is set. When
            // orphanFootprintLive is false the event falls through; the general orphan check below
            // excludes Idle and Failed, and their handlers have no branch for it, so it ends as
            // Ignored.
            if (event.orphanFootprintLive) {
                // Moving to Disconnecting means a later ServiceStopped is handled by
                // handleDisconnecting, which returns to Idle and clears credentials.
                return InternalConnectionState.Disconnecting() to listOf(
                    SideEffect.CancelAllJobs,
                    SideEffect.StopTokenKeepAlive,
                    SideEffect.CleanupNetworkRecovery,
                    SideEffect.StopBoxService,
                    SideEffect.RunConnectingStuckTeardown(event.reason),
                    SideEffect.EmitVpnState(VpnState.Disconnecting),
                )
            }
        }
        if (SmClusterCutover.zombieUplinkHeal && event is VpnEvent.ConnectingOrphanTunStuck &&
            state is InternalConnectionState.Disconnecting
        ) {
            // Already Disconnecting, so only the stuck teardown runs again. Jobs are not cancelled
            // a second time and no UI state is re-emitted.
            if (event.orphanFootprintLive) {
                return state to listOf(
                    SideEffect.RunConnectingStuckTeardown(event.reason),
                )
            }
        }
        // ServiceStopped while a connect is in flight is ignored.
        if (event is VpnEvent.ServiceStopped && event.connectInFlight) {
            // This check comes before every per-state ServiceStopped branch, so those branches
            // only ever see events with connectInFlight false.
            return state to emptyList()
        }
        // ConnectingOrphanTunStuck in any active state → Disconnecting + full teardown.
        if (event is VpnEvent.ConnectingOrphanTunStuck &&
            state !is InternalConnectionState.Idle &&
            state !is InternalConnectionState.Disconnecting &&
            state !is InternalConnectionState.Failed
        ) {
            // Every state other than Idle, Disconnecting or Failed lands here, whatever the
            // zombieUplinkHeal flag or orphanFootprintLive say. It uses the same teardown list as
            // the heal path above.
            return InternalConnectionState.Disconnecting() to listOf(
                SideEffect.CancelAllJobs,
                SideEffect.StopTokenKeepAlive,
                SideEffect.CleanupNetworkRecovery,
                SideEffect.StopBoxService,
                SideEffect.RunConnectingStuckTeardown(event.reason),
                SideEffect.EmitVpnState(VpnState.Disconnecting),
            )
        }
        // Kernel residual purge: side-effect only, state unchanged.
        if (event is VpnEvent.KernelResidualDetected || event is VpnEvent.ColdBootResidualDetected) {
            // The when only narrows the type to read reason. Because of the enclosing check, the
            // else branch can only be ColdBootResidualDetected.
            val reason = when (event) {
                is VpnEvent.KernelResidualDetected -> event.reason
                else -> (event as VpnEvent.ColdBootResidualDetected).reason
            }
            // The purge runs as a side effect in any state, Idle included, and the state is
            // returned unchanged.
            return state to listOf(SideEffect.RunResidualPurge(reason))
        }
        // Purge exhaustion / kernel clean failure: side-effect only, state unchanged.
        if (event is VpnEvent.PurgeEscalationExhausted) {
            // Purge exhaustion and a kernel clean failure both pass their gate-hold flag, reason
            // and generation through unchanged. This generation is not compared with the machine's
            // own.
            return state to listOf(SideEffect.ApplyKernelGateHoldPolicy(event.allowsGateHold, event.reason, event.generation))
        }
        if (event is VpnEvent.KernelCleanFailed) {
            return state to listOf(SideEffect.ApplyKernelGateHoldPolicy(event.allowsGateHold, event.reason, event.generation))
        }
        // Disconnect from Idle, Disconnecting or Failed skips this branch and reaches the
        // handlers. Idle and Disconnecting keep their state, while Failed goes to Idle and emits
        // Disconnected.
        if (event is VpnEvent.Disconnect &&
            state !is InternalConnectionState.Idle &&
            state !is InternalConnectionState.Disconnecting &&
            state !is InternalConnectionState.Failed
        ) {
            // The discovery signal is completed as failed. The box service is stopped only after
            // jobs, token keep-alive and network recovery have been cancelled, and the
            // Disconnecting UI state is emitted last.
            return InternalConnectionState.Disconnecting() to listOf(
                SideEffect.CancelAllJobs,
                SideEffect.StopTokenKeepAlive,
                SideEffect.CleanupNetworkRecovery,
                SideEffect.CompleteDiscoverySignal(success = false),
                SideEffect.StopBoxService,
                SideEffect.EmitVpnState(VpnState.Disconnecting),
            )
        }
        // Accepted from every state, Idle and Failed included. It always takes a new generation,
        // so the switch is numbered apart from the session it replaces.
        if (event is VpnEvent.SwitchServer) {
            val nextGen = nextGeneration()
            // fromServer and connectedAt are read from the current state through currentServer and
            // connectedAtOrZero. A Connect during the switch later passes this connectedAt on to
            // Preparing, so the old session start survives the switch.
            val newState = InternalConnectionState.ServerSwitching(
                fromServer = state.currentServer,
                toServer = event.newServer,
                generation = nextGen,
                step = ServerSwitchStep.TEARING_DOWN,
                connectedAt = state.connectedAtOrZero,
            )
            // Teardown comes first and the UI state last. The ServiceStopped that follows moves
            // the switch to CONNECTING in handleServerSwitching.
            return newState to listOf(
                SideEffect.CancelAllJobs,
                SideEffect.CleanupNetworkRecovery,
                SideEffect.StopBoxService,
                SideEffect.ClearCredentials,
                emitVpnState(newState),
            )
        }
        // ConnectProgressUpdated: UI progress mirror; Failed/Reconnecting/ActiveReconnect re-enter Preparing.
        if (event is VpnEvent.ConnectProgressUpdated) {
            // Only Preparing and WaitingForDiscovery are updated in place. Failed, Reconnecting
            // and ActiveReconnect are turned back into Preparing, and every other state returns
            // null, so the update is Ignored.
            when (state) {
                is InternalConnectionState.Preparing -> {
                    // A null attempt number or message in the event keeps the previous value. The
                    // attempt number is converted with toInt before it is stored.
                    val updated = state.copy(
                        step = event.step,
                        attempt = event.attemptNumber?.toInt() ?: state.attempt,
                        progressMessage = event.message ?: state.progressMessage,
                    )
                    return updated to listOf(emitVpnState(updated))
                }
                is InternalConnectionState.WaitingForDiscovery -> {
                    // event.step is not applied in this state; only the attempt and the message
                    // are mirrored.
                    val updated = state.copy(
                        attempt = event.attemptNumber?.toInt() ?: state.attempt,
                        progressMessage = event.message ?: state.progressMessage,
                    )
                    return updated to listOf(emitVpnState(updated))
                }
                is InternalConnectionState.Failed -> {
                    // A Failed state with no server cannot be re-entered, so the event is Ignored.
                    val failServer = state.server ?: return null to emptyList()
                    // Re-entry from Failed takes a fresh generation and defaults the attempt to 1.
                    // connectedAt is not carried over.
                    val reentered = InternalConnectionState.Preparing(
                        server = failServer,
                        attempt = event.attemptNumber?.toInt() ?: 1,
                        generation = nextGeneration(),
                        step = event.step,
                        progressMessage = event.message,
                    )
                    return reentered to listOf(emitVpnState(reentered))
                }
                is InternalConnectionState.Reconnecting -> {
                    // Reconnecting keeps its generation and connectedAt. When the event has no
                    // attempt number it falls back to the state's own attempt, whereas the
                    // ActiveReconnect branch below falls back to 1.
                    val reentered = InternalConnectionState.Preparing(
                        server = state.server,
                        attempt = event.attemptNumber?.toInt() ?: state.attempt,
                        generation = state.generation,
                        step = event.step,
                        progressMessage = event.message,
                        connectedAt = state.connectedAt,
                    )
                    return reentered to listOf(emitVpnState(reentered))
                }
                is InternalConnectionState.ActiveReconnect -> {
                    // Same re-entry as from Reconnecting, except that a missing attempt number
                    // resets the attempt to 1.
                    val reentered = InternalConnectionState.Preparing(
                        server = state.server,
                        attempt = event.attemptNumber?.toInt() ?: 1,
                        generation = state.generation,
                        step = event.step,
                        progressMessage = event.message,
                        connectedAt = state.connectedAt,
                    )
                    return reentered to listOf(emitVpnState(reentered))
                }
                else -> return null to emptyList()
            }
        }
        // DiscoveryRescuedConnected / TunForwarderDegradedHold: connect pipeline → Connected.
        if (event is VpnEvent.DiscoveryRescuedConnected) {
            // Both rescue events share one path. Only the three connect-pipeline states can be
            // promoted straight to Connected, using the event's connectedAt.
            return holdConnectedFromConnectPipeline(state, event.connectedAt)
        }
        if (event is VpnEvent.TunForwarderDegradedHold) {
            return holdConnectedFromConnectPipeline(state, event.connectedAt)
        }
        // MidRestartFailClosedHold: identity in connect/recovery states, ignored elsewhere.
        if (event is VpnEvent.MidRestartFailClosedHold) {
            // Accepted as a no-op in these six connect and recovery states, so nothing else
            // handles it there. In Idle, Connected, GracePeriod, Disconnecting and Failed it
            // returns null and is Ignored.
            return when (state) {
                is InternalConnectionState.ActiveReconnect,
                is InternalConnectionState.Reconnecting,
                is InternalConnectionState.Preparing,
                is InternalConnectionState.WaitingForDiscovery,
                is InternalConnectionState.AwaitingDataExchange,
                is InternalConnectionState.ServerSwitching,
                -> state to emptyList()

                else -> null to emptyList()
            }
        }
        // ConnectSessionCeilingExpired: abort only inside an active connect session;
        // other states fall through to their handlers.
        if (event is VpnEvent.ConnectSessionCeilingExpired && isActiveConnectSessionState(state)) {
            // The state is kept and the abort is delegated to a side effect. The event's server
            // wins, with the current state's server as the fallback. Outside the five session
            // states the event falls through, and no handler accepts it.
            return state to listOf(
                SideEffect.RunConnectSessionCeilingAbort(
                    server = event.server ?: state.currentServer,
                    reason = event.reason,
                ),
            )
        }
        // ConnectCeilingNeverConnected: paused Reconnecting; ignored when no server is known.
        if (event is VpnEvent.ConnectCeilingNeverConnected) {
            // When neither the event nor the state names a server, the event is accepted with no
            // change.
            val server = event.server ?: state.currentServer ?: return state to emptyList()
            // When the state exposes no stateGeneration, 0 is used.
            val gen = state.stateGeneration ?: 0L
            // connectedAt is set to now, so the emitted Reconnecting carries the pause time rather
            // than any earlier connect time.
            val nowMs = System.currentTimeMillis()
            val pauseReason = VpnPauseReason.TRANSIENT_CONNECT
            // The state is paused with noNetwork false. ActiveRecoveryUnpaused in
            // handleReconnecting later clears isPaused.
            val newState = InternalConnectionState.Reconnecting(
                server = server,
                connectedAt = nowMs,
                generation = gen,
                phase = ReconnectPhase.ACTIVE,
                attempt = 1,
                backendAddress = null,
                noNetwork = false,
                isPaused = true,
            )
            // The UI state mirrors the internal one field by field and uses the pause reason's own
            // UI text.
            return newState to listOf(
                SideEffect.EmitVpnState(
                    VpnState.Reconnecting(
                        server = server,
                        attempt = 1,
                        reason = pauseReason.pausedUiReason(),
                        isPaused = true,
                        connectedAt = nowMs,
                        noNetwork = false,
                        pauseReason = pauseReason,
                    ),
                ),
            )
        }
        // Terminal intent-clearing events → Idle + Disconnected.
        if (event is VpnEvent.RefreshReconnectNoServer ||
            event is VpnEvent.ConnectStartIntentCleared ||
            event is VpnEvent.ConnectFailureAborted ||
            event is VpnEvent.RefreshSessionExpired ||
            event is VpnEvent.TerminalResetIntentCleared
        ) {
            // All five events drop the session from any state. They emit only Disconnected and
            // return no teardown effects of their own.
            return InternalConnectionState.Idle to listOf(SideEffect.EmitVpnState(VpnState.Disconnected))
        }
        // Fail-closed events → Failed + Error with the event-carried error and server.
        if (event is VpnEvent.ConnectCeilingFailclosed) {
            // The seven fail-closed events are accepted in every state and use the error and
            // server they carry, not the current state's server. failClosed emits only the error
            // and does not stop the service.
            return failClosed(event.error, event.server)
        }
        if (event is VpnEvent.CancelledConnectedDivergenceFailed) {
            return failClosed(event.error, event.server)
        }
        if (event is VpnEvent.QuotaExceededPreflight) {
            return failClosed(event.error, event.server)
        }
        if (event is VpnEvent.NetBlockedFailclosed) {
            return failClosed(event.error, event.server)
        }
        if (event is VpnEvent.ConnectKernelGateFailclosed) {
            return failClosed(event.error, event.server)
        }
        if (event is VpnEvent.DataPlaneProbeFailclosed) {
            return failClosed(event.error, event.server)
        }
        if (event is VpnEvent.ErrorPathFailclosed) {
            return failClosed(event.error, event.server)
        }
        // Returns to Connected from any state when a server is known. A null event server falls
        // back to the state's server, and with neither the event is accepted without change.
        if (event is VpnEvent.RuntimeDataPlaneRecovered) {
            val server = event.server ?: state.currentServer ?: return state to emptyList()
            val gen = state.stateGeneration ?: 0L
            // Only Connected, Reconnecting and GracePeriod contribute their backend address; every
            // other state gives null.
            val backend = when (state) {
                is InternalConnectionState.Connected -> state.backendAddress
                is InternalConnectionState.Reconnecting -> state.backendAddress
                is InternalConnectionState.GracePeriod -> state.backendAddress
                else -> null
            }
            // A connectedAt of zero or less in the event counts as unknown and is replaced by the
            // current wall-clock time. For example, 0 becomes now, while 1700 stays 1700.
            val anchor = event.connectedAt.takeIf { it > 0L } ?: System.currentTimeMillis()
            // The generation is kept, not bumped, so events tagged with the current session still
            // match.
            val newState = InternalConnectionState.Connected(
                server = server,
                connectedAt = anchor,
                generation = gen,
                backendAddress = backend,
            )
            // The UI state is built directly from the anchor and server, not through toVpnState.
            return newState to listOf(SideEffect.EmitVpnState(VpnState.Connected(anchor, server)))
        }
        if (event is VpnEvent.HandoverProbeCooldown) {
            // Accepted in every state. The event must carry a server, because this branch has no
            // fallback to the state's server.
            val gen = state.stateGeneration ?: 0L
            val backend = when (state) {
                is InternalConnectionState.Connected -> state.backendAddress
                is InternalConnectionState.AwaitingDataExchange -> state.backendAddress
                is InternalConnectionState.Reconnecting -> state.backendAddress
                is InternalConnectionState.GracePeriod -> state.backendAddress
                else -> null
            }
            val anchor = event.connectedAt.takeIf { it > 0L } ?: System.currentTimeMillis()
            // The state is active and unpaused at attempt 1. The backend address is kept when the
            // previous state had one.
            val newState = InternalConnectionState.Reconnecting(
                server = event.server,
                connectedAt = anchor,
                generation = gen,
                phase = ReconnectPhase.ACTIVE,
                attempt = 1,
                backendAddress = backend,
                noNetwork = false,
                isPaused = false,
            )
            // The UI state takes the event's reason and does not pass attempt, pause or no-network
            // fields.
            return newState to listOf(
                SideEffect.EmitVpnState(
                    VpnState.Reconnecting(
                        server = event.server,
                        reason = event.reason,
                        connectedAt = anchor,
                    ),
                ),
            )
        }
        if (event is VpnEvent.RecoveryTimeoutPaused) {
            // Same server fallback as RuntimeDataPlaneRecovered. With no server anywhere, the
            // event is accepted without change.
            val server = event.server ?: state.currentServer ?: return state to emptyList()
            val gen = state.stateGeneration ?: 0L
            // Here AwaitingDataExchange also contributes its backend address, as in the handover
            // branch above.
            val backend = when (state) {
                is InternalConnectionState.Connected -> state.backendAddress
                is InternalConnectionState.AwaitingDataExchange -> state.backendAddress
                is InternalConnectionState.Reconnecting -> state.backendAddress
                is InternalConnectionState.GracePeriod -> state.backendAddress
                else -> null
            }
            val anchor = event.connectedAt.takeIf { it > 0L } ?: System.currentTimeMillis()
            // The attempt is raised to at least 1, so an attempt of 0 or a negative value shows as
            // attempt 1.
            val attempt = event.attempt.coerceAtLeast(1)
            // Unlike the handover path, this state is paused and marks noNetwork, matching the UI
            // state emitted below.
            val newState = InternalConnectionState.Reconnecting(
                server = server,
                connectedAt = anchor,
                generation = gen,
                phase = ReconnectPhase.ACTIVE,
                attempt = attempt,
                backendAddress = backend,
                noNetwork = true,
                isPaused = true,
            )
            // The UI state repeats the coerced attempt, so the internal and displayed attempt
            // always agree.
            return newState to listOf(
                SideEffect.EmitVpnState(
                    VpnState.Reconnecting(
                        server = server,
                        attempt = attempt,
                        reason = event.reason,
                        isPaused = true,
                        connectedAt = anchor,
                        noNetwork = true,
                    ),
                ),
            )
        }
        // DataPlaneLost: stale generations are dropped; recovery runs only for known reasons
        // in live session states.
        if (event is VpnEvent.DataPlaneLost) {
            // The generation filter applies only when both sides have a generation. An event
            // generation of 0, or a state without stateGeneration, always passes. For example,
            // event 5 against state 7 is dropped, while event 0 against state 7 goes on.
            val stateGen = state.stateGeneration
            if (event.generation != 0L && stateGen != null && event.generation != stateGen) {
                return state to emptyList()
            }
            // Teardown and terminal states take no action, but the event is still accepted.
            if (state is InternalConnectionState.Idle ||
                state is InternalConnectionState.Disconnecting ||
                state is InternalConnectionState.Failed
            ) {
                return state to emptyList()
            }
            // Every state except ServerSwitching counts as live here, because Idle, Disconnecting
            // and Failed have already returned above.
            val liveSession = state is InternalConnectionState.Connected ||
                state is InternalConnectionState.AwaitingDataExchange ||
                state is InternalConnectionState.Preparing ||
                state is InternalConnectionState.WaitingForDiscovery ||
                state is InternalConnectionState.Reconnecting ||
                state is InternalConnectionState.ActiveReconnect ||
                state is InternalConnectionState.GracePeriod
            // Reasons are matched by exact string. Any other text, even one differing only in case
            // or spacing, is accepted as a no-op.
            val recoverableReason = event.reason == "in_flight_failopen" ||
                event.reason == "connected log silence" ||
                event.reason == "connected data-plane dead" ||
                event.reason == "ade_dataplane_budget"
            // Recovery is requested only as a side effect. The state stays the same whether or not
            // recovery is requested.
            return if (liveSession && recoverableReason) {
                state to listOf(SideEffect.RunDataPlaneLostRecovery(event.reason, event.userMessage))
            } else {
                state to emptyList()
            }
        }
        // Accepted in every state and passed straight to a side effect with the interface name.
        if (event is VpnEvent.HandoverWifiAfterCellularDegrade) {
            return state to listOf(SideEffect.RunHandoverWifiAfterCellularDegrade(event.interfaceName))
        }

        // Route by state
        return when (state) {
            is InternalConnectionState.Idle -> handleIdle(state, event)
            is InternalConnectionState.Preparing -> handlePreparing(state, event)
            is InternalConnectionState.WaitingForDiscovery -> handleWaitingForDiscovery(state, event)
            is InternalConnectionState.AwaitingDataExchange ->
                handleAwaitingDataExchange(state, event)

            is InternalConnectionState.Connected -> handleConnected(state, event)
            is InternalConnectionState.GracePeriod -> handleGracePeriod(state, event)
            is InternalConnectionState.Reconnecting -> handleReconnecting(state, event)
            is InternalConnectionState.ActiveReconnect -> handleActiveReconnect(state, event)
            is InternalConnectionState.ServerSwitching -> handleServerSwitching(state, event)
            is InternalConnectionState.Disconnecting -> handleDisconnecting(state, event)
            is InternalConnectionState.Failed -> handleFailed(state, event)
        }
    }

    /**
     * Used only for the session-ceiling abort. Preparing, WaitingForDiscovery,
     * AwaitingDataExchange, Reconnecting and ActiveReconnect qualify; ServerSwitching and the
     * settled states do not.
     */
    private fun isActiveConnectSessionState(state: InternalConnectionState): Boolean = when (state) {
        is InternalConnectionState.Preparing,
        is InternalConnectionState.WaitingForDiscovery,
        is InternalConnectionState.AwaitingDataExchange,
        is InternalConnectionState.Reconnecting,
        is InternalConnectionState.ActiveReconnect,
        -> true
        else -> false
    }

    // ── handleIdle ──────────────────────────────────────────────────────────

    private fun handleIdle(
        state: InternalConnectionState.Idle,
        event: VpnEvent,
    ): Pair<InternalConnectionState?, List<SideEffect>> = when (event) {
        is VpnEvent.Connect -> {
            // A fresh connect always takes a new generation, so events still tagged with an
            // earlier session fail the generation checks.
            val gen = nextGeneration()
            val newState = InternalConnectionState.Preparing(
                server = event.server,
                attempt = event.attempt,
                generation = gen,
                step = ConnectionStep.INITIALIZING,
            )
            // Credentials are fetched first. The CredentialsFetched event then advances Preparing
            // in handlePreparing.
            newState to listOf(
                SideEffect.FetchCredentials(event.server),
                emitVpnState(newState),
            )
        }

        is VpnEvent.PausedReconnectEntered -> event.server?.let { server ->
            val newState = InternalConnectionState.Reconnecting(
                server = server,
                connectedAt = event.connectedAt,
                generation = event.generation,
                phase = ReconnectPhase.ACTIVE,
                attempt = 1,
                backendAddress = null,
                noNetwork = event.noNetwork,
                isPaused = true,
            )
            // Idle builds the paused Reconnecting directly. An event without a server leaves Idle
            // unchanged but is still counted as accepted.
            newState to listOf(
                SideEffect.EmitVpnState(
                    VpnState.Reconnecting(
                        server = server,
                        attempt = 1,
                        reason = event.pauseReason.pausedUiReason(),
                        isPaused = true,
                        connectedAt = event.connectedAt,
                        noNetwork = event.noNetwork,
                        pauseReason = event.pauseReason,
                    ),
                ),
            )
        } ?: (state to emptyList())

        is VpnEvent.ServiceStopped -> state to emptyList()
        is VpnEvent.Disconnect -> state to emptyList()

        else -> null to emptyList()
    }

    // ── handlePreparing ─────────────────────────────────────────────────────

    private fun handlePreparing(
        state: InternalConnectionState.Preparing,
        event: VpnEvent,
    ): Pair<InternalConnectionState?, List<SideEffect>> = when (event) {
        is VpnEvent.CredentialsFetched -> {
            // Each step event moves Preparing forward and emits matching progress.
            // CredentialsFetched leads to CREATING_PROFILE with CreateProfile, and ProfileCreated
            // leads to STARTING_VPN with StartBoxService.
            val newState = state.copy(step = ConnectionStep.CREATING_PROFILE)
            newState to listOf(
                SideEffect.CreateProfile(state.server),
                emitVpnState(newState),
            )
        }

        is VpnEvent.ProfileCreated -> {
            val newState = state.copy(step = ConnectionStep.STARTING_VPN)
            newState to listOf(
                SideEffect.StartBoxService,
                emitVpnState(newState),
            )
        }

        is VpnEvent.VpnServiceRequested -> {
            // VpnServiceRequested only repeats STARTING_VPN for the UI and starts nothing.
            val newState = state.copy(step = ConnectionStep.STARTING_VPN)
            newState to listOf(emitVpnState(newState))
        }

        is VpnEvent.ServiceStarting -> {
            // ServiceStarting moves to ESTABLISHING_TUNNEL with no effect other than the UI
            // emission.
            val newState = state.copy(step = ConnectionStep.ESTABLISHING_TUNNEL)
            newState to listOf(emitVpnState(newState))
        }

        is VpnEvent.ServiceStarted -> {
            // Transition to WaitingForDiscovery — start waiting for Hysteria2Connected/DiscoveryFailed.
            val newState = InternalConnectionState.WaitingForDiscovery(
                server = state.server,
                attempt = state.attempt,
                generation = state.generation,
                isGeoSwitch = state.isGeoSwitch,
                connectedAt = state.connectedAt,
            )
            // No UI state is emitted on entering WaitingForDiscovery, so the UI keeps the last
            // Preparing progress. Only the log and status clients are started.
            newState to listOf(
                SideEffect.StartLogClient,
                SideEffect.StartStatusClient,
            )
        }

        is VpnEvent.ServiceStopped -> {
            // This is the fallback outcome when recovery is not allowed: Failed with a
            // VpnServiceError and the matching Error emission.
            val st = InternalConnectionState.Failed(
                error = VpnError.VpnServiceError("Service stopped during preparation"),
                server = state.server,
            )
            // When the stop flags allow recovery, the helper replaces this Failed outcome with a
            // paused Reconnecting. Otherwise the Failed pair is returned as given.
            serviceStoppedConnectPathFamily(
                event,
                state.server,
                state.connectedAt,
                state.generation,
                st to listOf(
                    SideEffect.EmitVpnState(
                        VpnState.Error(
                            error = VpnError.VpnServiceError("Service stopped during preparation"),
                            server = state.server,
                        ),
                    ),
                ),
            )
        }

        // ServiceAlert with intent on → paused reconnect + auto-reconnect; otherwise Failed(VpnServiceError).
        is VpnEvent.ServiceAlert -> {
            // Recovery needs all three conditions: intent on, not turned off by the user, and
            // intent not being cleared. If any one fails, the result is Failed with the alert's
            // message.
            if (event.intentOn && !event.userOff && !event.intentClearing) {
                // A synthetic PausedReconnectEntered is built so the shared paused-reconnect
                // helper can be reused. Its reason is service_alert/ followed by the alert type,
                // noNetwork is false and the pause reason is TRANSIENT_CONNECT.
                val st = pausedReconnectFromConnectPath(
                    state.server,
                    state.connectedAt,
                    state.generation,
                    VpnEvent.PausedReconnectEntered(
                        "service_alert/${event.type}",
                        false,
                        state.generation,
                        state.server,
                        state.connectedAt,
                        VpnPauseReason.TRANSIENT_CONNECT,
                    ),
                )
                // RegisterAutoReconnect is appended after the helper's effects because the helper
                // does not register it.
                st.first to (st.second + SideEffect.RegisterAutoReconnect)
            } else {
                // The Error emission carries the same VpnServiceError text that is stored in
                // Failed.
                InternalConnectionState.Failed(
                    error = VpnError.VpnServiceError(event.message),
                    server = state.server,
                ) to listOf(
                    SideEffect.EmitVpnState(
                        VpnState.Error(
                            error = VpnError.VpnServiceError(event.message),
                            server = state.server,
                        ),
                    ),
                )
            }
        }

        is VpnEvent.RuntimeReconnectRestart ->
            runtimeReconnectRestartSession(
                state.server,
                state.connectedAt,
                state.generation,
                event.reason,
            )

        is VpnEvent.PausedReconnectEntered ->
            pausedReconnectFromConnectPath(
                state.server,
                state.connectedAt,
                state.generation,
                event,
            )

        else -> null to emptyList()
    }

    // ── handleWaitingForDiscovery ───────────────────────────────────────────

    private fun handleWaitingForDiscovery(
        state: InternalConnectionState.WaitingForDiscovery,
        event: VpnEvent,
    ): Pair<InternalConnectionState?, List<SideEffect>> = when (event) {
        is VpnEvent.DiscoveryPhaseStarted,
        is VpnEvent.DiscoveryBackendFound,
        -> state.copy(phaseStarted = true) to emptyList()

        is VpnEvent.DiscoverySucceeded ->
            state to listOf(SideEffect.CompleteDiscoverySignal(success = true))

        is VpnEvent.Hysteria2Connected -> {
            // Discovery success: WaitingForDiscovery → AwaitingDataExchange (ADE).
            if (event.generation != state.generation) {
                // Stale - ignore.
                state to emptyList()
            } else {
                // The new ADE state keeps the generation, geo-switch flag and connectedAt, and
                // takes the backend address from the connect event.
                val newState = InternalConnectionState.AwaitingDataExchange(
                    server = state.server,
                    generation = state.generation,
                    backendAddress = event.backendAddress,
                    isGeoSwitch = state.isGeoSwitch,
                    connectedAt = state.connectedAt,
                )
                // Optional early Connected UI emit before ADE→Connected (not for geo switch).
                val earlyEmit = earlyGreenEmitOrNull(newState, event)
                // Logged for every accepted connect in this state, recording the early-green flag,
                // whether an emit was produced, the geo flag and the generation.
                Log.i(
                    TAG,
                    "[EARLY_GREEN] flag=${SmClusterCutover.executeEarlyGreenProjection} " +
                        "emit=${earlyEmit != null} geo=${newState.isGeoSwitch} gen=${newState.generation}",
                )
                // Cancel grace + phase escalation + watchdog and arm the ADE data-plane budget.
                buildList {
                    // Discovery is completed first, then the three cancels run, then the 12000 ms
                    // ADE budget is armed. The optional early Connected emit is added last so it
                    // follows all timer changes.
                    add(SideEffect.CompleteDiscoverySignal(success = true))
                    add(SideEffect.CancelGracePeriod)
                    add(SideEffect.CancelPhaseEscalation)
                    add(SideEffect.CancelWatchdog)
                    add(SideEffect.StartAdeDataplaneBudget(ADE_DATAPLANE_BUDGET_MS))
                    if (earlyEmit != null) add(earlyEmit)
                }.let { newState to it }
            }
        }

        is VpnEvent.DiscoveryFailed -> {
            // Only a network error on a session that was never connected avoids the terminal path.
            // The state becomes Idle while the UI is shown Reconnecting with noNetwork, so
            // internal and UI state differ until a later event arrives.
            if (event.isNetworkError && !event.wasConnected) {
                // Network error before ever connecting — wait for network instead of terminal fail.
                InternalConnectionState.Idle to listOf(
                    SideEffect.StopBoxService,
                    SideEffect.RegisterAutoReconnect,
                    SideEffect.EmitVpnState(
                        VpnState.Reconnecting(
                            server = state.server,
                            reason = "Waiting for network...",
                            noNetwork = true,
                        ),
                    ),
                )
            } else {
                // An error after an earlier connect, or any non-network error, is terminal. The
                // discovery signal is completed as failed before the error is emitted.
                val st = InternalConnectionState.Failed(
                    error = VpnError.DiscoveryFailed(event.reason),
                    server = state.server,
                )
                st to listOf(
                    SideEffect.CompleteDiscoverySignal(success = false),
                    SideEffect.EmitVpnState(
                        VpnState.Error(
                            error = VpnError.DiscoveryFailed(event.reason),
                            server = state.server,
                        ),
                    ),
                )
            }
        }

        is VpnEvent.DeviceBlocked ->
            toFailed(state, VpnError.DeviceBlocked(event.deviceId))

        is VpnEvent.SubscriptionExpired ->
            toFailed(state, VpnError.SubscriptionExpired(event.expiredAt))

        is VpnEvent.QuotaExceeded ->
            toFailed(state, VpnError.QuotaExceeded(event.usedGb, event.limitGb))

        is VpnEvent.HmacError -> {
            // The retry flag lives in the state and is kept through copy, so the first HmacError
            // in a WaitingForDiscovery asks for a key refresh and the second one fails. The
            // WaitingForDiscovery constructors in handlePreparing and handleActiveReconnect do not
            // pass this flag.
            if (!state.keyRefreshAttempted) {
                // Key refresh recovery (once).
                val newState = state.copy(keyRefreshAttempted = true)
                newState to listOf(SideEffect.AttemptKeyRefresh)
            } else {
                // The terminal error is SessionKicked carrying the HMAC message, and the box
                // service is stopped.
                val st = InternalConnectionState.Failed(
                    error = VpnError.SessionKicked("HMAC validation failed"),
                    server = state.server,
                )
                st to listOf(
                    SideEffect.StopBoxService,
                    SideEffect.EmitVpnState(
                        VpnState.Error(
                            error = VpnError.SessionKicked("HMAC validation failed"),
                            server = state.server,
                        ),
                    ),
                )
            }
        }

        is VpnEvent.SessionKicked ->
            toFailed(state, VpnError.SessionKicked(event.details, event.isPaid))

        is VpnEvent.AuthFailed -> {
            // Same once-only pattern as HmacError with its own flag. The first AuthFailed asks for
            // auth recovery, and the second fails with InvalidCredentials.
            if (!state.authRecoveryAttempted) {
                // Auth recovery (once).
                val newState = state.copy(authRecoveryAttempted = true)
                newState to listOf(SideEffect.AttemptAuthRecovery)
            } else {
                val st = InternalConnectionState.Failed(
                    error = VpnError.InvalidCredentials(event.details),
                    server = state.server,
                )
                st to listOf(
                    SideEffect.StopBoxService,
                    SideEffect.EmitVpnState(
                        VpnState.Error(
                            error = VpnError.InvalidCredentials(event.details),
                            server = state.server,
                        ),
                    ),
                )
            }
        }

        is VpnEvent.DeviceLimitExceeded -> {
            // Builds the failure directly with state.server where toFailed would read
            // currentServer. It stops the box service and then emits the error.
            val st = InternalConnectionState.Failed(
                error = VpnError.DeviceLimitExceeded(event.current, event.limit),
                server = state.server,
            )
            st to listOf(
                SideEffect.StopBoxService,
                SideEffect.EmitVpnState(
                    VpnState.Error(
                        error = VpnError.DeviceLimitExceeded(event.current, event.limit),
                        server = state.server,
                    ),
                ),
            )
        }

        is VpnEvent.AccountSuspended ->
            toFailed(state, VpnError.AccountSuspended(event.reason))

        is VpnEvent.TimestampError ->
            toFailed(state, VpnError.TimestampError(event.deviceTime, event.serverTime))

        is VpnEvent.ServiceStopped -> {
            // The fallback here is Idle with the log and status clients stopped and no UI
            // emission.
            val st = InternalConnectionState.Idle
            serviceStoppedConnectPathFamily(
                event,
                state.server,
                state.connectedAt,
                state.generation,
                st to listOf(
                    SideEffect.StopLogClient,
                    SideEffect.StopStatusClient,
                ),
            )
        }

        is VpnEvent.ServiceAlert -> if (event.intentOn && !event.userOff && !event.intentClearing) {
            // Same service-alert rule as in Preparing. A recoverable alert enters a paused
            // Reconnecting and registers auto-reconnect; any other alert fails with the alert's
            // message.
            val st = pausedReconnectFromConnectPath(
                state.server,
                state.connectedAt,
                state.generation,
                VpnEvent.PausedReconnectEntered(
                    "service_alert/${event.type}",
                    false,
                    state.generation,
                    state.server,
                    state.connectedAt,
                    VpnPauseReason.TRANSIENT_CONNECT,
                ),
            )
            st.first to (st.second + SideEffect.RegisterAutoReconnect)
        } else {
            InternalConnectionState.Failed(
                error = VpnError.VpnServiceError(event.message),
                server = state.server,
            ) to listOf(
                SideEffect.EmitVpnState(
                    VpnState.Error(
                        error = VpnError.VpnServiceError(event.message),
                        server = state.server,
                    ),
                ),
            )
        }

        is VpnEvent.RuntimeReconnectRestart ->
            runtimeReconnectRestartSession(
                state.server,
                state.connectedAt,
                state.generation,
                event.reason,
            )

        is VpnEvent.PausedReconnectEntered ->
            pausedReconnectFromConnectPath(
                state.server,
                state.connectedAt,
                state.generation,
                event,
            )

        else -> null to emptyList()
    }

    // ── handleAwaitingDataExchange ──────────────────────────────────────────
    // ADE ignores weak DataExchangeConfirmed; DataPlaneVerified → Connected.

    private fun handleAwaitingDataExchange(
        state: InternalConnectionState.AwaitingDataExchange,
        event: VpnEvent,
    ): Pair<InternalConnectionState?, List<SideEffect>> = when (event) {
        is VpnEvent.DataPlaneVerified -> {
            // Stale generation — keep state.
            if (event.generation != 0L && event.generation != state.generation) {
                // For example, an event generation of 5 against a state generation of 7 is
                // dropped, while a generation of 0 is treated as unknown and accepted.
                state to emptyList()
            } else {
                // connectedFromAde stamps a new connectedAt at verification time rather than
                // keeping the state's value.
                connectedFromAde(state)
            }
        }

        is VpnEvent.DataExchangeConfirmed -> {
            // Weak event ignored in ADE; Connected is reached only through DataPlaneVerified.
            Log.i(TAG, "[D1] ADE ignores weak DataExchangeConfirmed (await DataPlaneVerified)")
            // Accepted with no change, so the event is not reported as Ignored.
            state to emptyList()
        }

        is VpnEvent.Hysteria2Disconnected -> {
            // Losing the tunnel before verification is terminal. There is no grace period as in
            // Connected, and no service stop is requested.
            val st =
                InternalConnectionState.Failed(
                    error = VpnError.ConnectionUnstable("Disconnected before data exchange"),
                    server = state.server,
                )
            st to listOf(
                SideEffect.EmitVpnState(
                    VpnState.Error(
                        error = VpnError.ConnectionUnstable("Disconnected before data exchange"),
                        server = state.server,
                    ),
                ),
            )
        }

        is VpnEvent.ServiceStopped -> {
            // Same fallback as WaitingForDiscovery: Idle with the clients stopped, unless the stop
            // flags allow a paused Reconnecting.
            val st = InternalConnectionState.Idle
            serviceStoppedConnectPathFamily(
                event,
                state.server,
                state.connectedAt,
                state.generation,
                st to listOf(
                    SideEffect.StopLogClient,
                    SideEffect.StopStatusClient,
                ),
            )
        }

        is VpnEvent.RuntimeReconnectRestart ->
            runtimeReconnectRestartSession(
                state.server,
                state.connectedAt,
                state.generation,
                event.reason,
            )

        is VpnEvent.FailoverStarted -> {
            // Failover keeps the generation, connectedAt and backend address. The attempt is shown
            // as a fraction; for example, attempt 2 with maxAttempts 3 reads Switching backend
            // (2/3)...
            val st = InternalConnectionState.Reconnecting(
                server = state.server,
                connectedAt = state.connectedAt,
                generation = state.generation,
                phase = ReconnectPhase.ACTIVE,
                attempt = event.attempt,
                backendAddress = state.backendAddress,
                noNetwork = false,
                isPaused = false,
            )
            st to listOf(
                SideEffect.EmitVpnState(
                    VpnState.Reconnecting(
                        server = state.server,
                        attempt = event.attempt,
                        reason = "Switching backend (${event.attempt}/${event.maxAttempts})...",
                        connectedAt = state.connectedAt,
                    ),
                ),
            )
        }

        is VpnEvent.PausedReconnectEntered -> {
            // Unlike the connect-path helper, this branch keeps the backend address already
            // learned in ADE. It starts network recovery and updates the notification.
            val st = InternalConnectionState.Reconnecting(
                server = state.server,
                connectedAt = state.connectedAt,
                generation = state.generation,
                phase = ReconnectPhase.ACTIVE,
                attempt = 1,
                backendAddress = state.backendAddress,
                noNetwork = event.noNetwork,
                isPaused = true,
            )
            st to listOf(
                SideEffect.StartNetworkRecovery,
                SideEffect.EmitVpnState(
                    VpnState.Reconnecting(
                        server = state.server,
                        reason = event.pauseReason.pausedUiReason(),
                        isPaused = true,
                        connectedAt = state.connectedAt,
                        noNetwork = event.noNetwork,
                        pauseReason = event.pauseReason,
                    ),
                ),
                SideEffect.UpdateNotification(text = "Reconnecting"),
            )
        }

        else -> null to emptyList()
    }

    // ── handleConnected ─────────────────────────────────────────────────────

    private fun handleConnected(
        state: InternalConnectionState.Connected,
        event: VpnEvent,
    ): Pair<InternalConnectionState?, List<SideEffect>> = when (event) {
        is VpnEvent.Hysteria2Disconnected -> {
            // A tunnel drop while Connected opens a grace window instead of reconnecting at once.
            // The fifth argument, passed by position, is the current wall-clock time.
            val st = InternalConnectionState.GracePeriod(
                server = state.server,
                connectedAt = state.connectedAt,
                generation = state.generation,
                backendAddress = state.backendAddress,
                System.currentTimeMillis(),
            )
            // The 3000 ms timer is the only effect. A GracePeriodExpired handled in
            // handleGracePeriod moves on to Reconnecting, and a Hysteria2Connected during the
            // window returns to Connected.
            st to listOf(SideEffect.StartGracePeriodTimer(durationMs = GRACE_PERIOD_MS))
        }

        is VpnEvent.Hysteria2Connected -> {
            // Already connected, duplicate event — ignore.
            state to emptyList()
        }

        is VpnEvent.NetworkLost -> {
            // Network loss skips the grace window and goes straight to Reconnecting with noNetwork
            // set. isPaused is not passed.
            val st = InternalConnectionState.Reconnecting(
                server = state.server,
                connectedAt = state.connectedAt,
                generation = state.generation,
                phase = ReconnectPhase.ACTIVE,
                attempt = 1,
                backendAddress = state.backendAddress,
                noNetwork = true,
            )
            // Network recovery starts before the UI and notification updates.
            st to listOf(
                SideEffect.StartNetworkRecovery,
                SideEffect.EmitVpnState(
                    VpnState.Reconnecting(
                        server = state.server,
                        reason = "Network unavailable",
                        connectedAt = state.connectedAt,
                        noNetwork = true,
                    ),
                ),
                SideEffect.UpdateNotification(text = "Reconnecting"),
            )
        }

        is VpnEvent.FastReconnectAttempt -> {
            // Fast reconnect restarts the box service. Because the step is FAST_RESTART,
            // handleActiveReconnect then absorbs the service's stop and start events until
            // ServiceStarted moves it to WaitingForDiscovery.
            val st = InternalConnectionState.ActiveReconnect(
                server = state.server,
                connectedAt = state.connectedAt,
                generation = state.generation,
                step = ActiveReconnectStep.FAST_RESTART,
            )
            st to listOf(
                SideEffect.StartBoxService,
                SideEffect.EmitVpnState(
                    VpnState.Reconnecting(
                        server = state.server,
                        reason = "Fast reconnect...",
                        connectedAt = state.connectedAt,
                    ),
                ),
            )
        }

        is VpnEvent.DataPlaneHealAttempt -> {
            // The heal attempt changes only the state and the UI text. No side effect other than
            // the UI emission is returned.
            val st = InternalConnectionState.Reconnecting(
                server = state.server,
                connectedAt = state.connectedAt,
                generation = state.generation,
                phase = ReconnectPhase.ACTIVE,
                attempt = 1,
                backendAddress = state.backendAddress,
                noNetwork = false,
                isPaused = false,
            )
            st to listOf(
                SideEffect.EmitVpnState(
                    VpnState.Reconnecting(
                        server = state.server,
                        reason = "Restoring tunnel...",
                        connectedAt = state.connectedAt,
                    ),
                ),
            )
        }

        is VpnEvent.RuntimeReconnectRestart ->
            runtimeReconnectRestartSession(
                state.server,
                state.connectedAt,
                state.generation,
                event.reason,
            )

        is VpnEvent.FailoverStarted -> {
            // Same failover shape as in AwaitingDataExchange, with the same Switching backend
            // text.
            val st = InternalConnectionState.Reconnecting(
                server = state.server,
                connectedAt = state.connectedAt,
                generation = state.generation,
                phase = ReconnectPhase.ACTIVE,
                attempt = event.attempt,
                backendAddress = state.backendAddress,
                noNetwork = false,
                isPaused = false,
            )
            st to listOf(
                SideEffect.EmitVpnState(
                    VpnState.Reconnecting(
                        server = state.server,
                        attempt = event.attempt,
                        reason = "Switching backend (${event.attempt}/${event.maxAttempts})...",
                        connectedAt = state.connectedAt,
                    ),
                ),
            )
        }

        is VpnEvent.PausedReconnectEntered -> {
            // Identical to the AwaitingDataExchange branch: a paused Reconnecting that keeps the
            // backend address, starts network recovery and updates the notification.
            val st = InternalConnectionState.Reconnecting(
                server = state.server,
                connectedAt = state.connectedAt,
                generation = state.generation,
                phase = ReconnectPhase.ACTIVE,
                attempt = 1,
                backendAddress = state.backendAddress,
                noNetwork = event.noNetwork,
                isPaused = true,
            )
            st to listOf(
                SideEffect.StartNetworkRecovery,
                SideEffect.EmitVpnState(
                    VpnState.Reconnecting(
                        server = state.server,
                        reason = event.pauseReason.pausedUiReason(),
                        isPaused = true,
                        connectedAt = state.connectedAt,
                        noNetwork = event.noNetwork,
                        pauseReason = event.pauseReason,
                    ),
                ),
                SideEffect.UpdateNotification(text = "Reconnecting"),
            )
        }

        is VpnEvent.ServiceStopped -> {
            // Two effect lists serve the two outcomes. The first runs before the shared recovery
            // effects when a paused Reconnecting is chosen; the second is used with Idle. Only the
            // second emits Disconnected.
            serviceStoppedConnectedFamily(
                event,
                state.server,
                state.connectedAt,
                state.generation,
                state.backendAddress,
                listOf(
                    SideEffect.StopTokenKeepAlive,
                    SideEffect.UnregisterPermanentCallback,
                    SideEffect.StopLogClient,
                    SideEffect.StopStatusClient,
                    SideEffect.LogUnexpectedTermination("Service died while connected"),
                ),
                listOf(
                    SideEffect.StopTokenKeepAlive,
                    SideEffect.UnregisterPermanentCallback,
                    SideEffect.StopLogClient,
                    SideEffect.StopStatusClient,
                    SideEffect.EmitVpnState(VpnState.Disconnected),
                    SideEffect.LogUnexpectedTermination("Service died while connected"),
                ),
            )
        }

        is VpnEvent.ReconnectLoopDetected -> {
            // Example: a count of 4 with a windowMs of 60000 gives Connection loop detected (4
            // connects in 60000ms). The emitted UI error carries the shorter text Connection loop
            // with the same count.
            val st =
                InternalConnectionState.Failed(
                    error = VpnError.ConnectionUnstable(
                        "Connection loop detected (${event.count} connects in ${event.windowMs}ms)",
                        event.count,
                    ),
                    server = state.server,
                )
            // Unlike toFailed, this branch also stops token keep-alive along with the box service.
            st to listOf(
                SideEffect.StopBoxService,
                SideEffect.StopTokenKeepAlive,
                SideEffect.EmitVpnState(
                    VpnState.Error(
                        error = VpnError.ConnectionUnstable("Connection loop", event.count),
                        server = state.server,
                    ),
                ),
            )
        }

        is VpnEvent.DozeWakeRebind -> state to emptyList()

        is VpnEvent.DozeEnterPreRefreshed -> state to emptyList()

        is VpnEvent.NetworkRestored -> state to listOf(SideEffect.NotifyNetworkChange)

        else -> null to emptyList()
    }

    // ── handleGracePeriod ───────────────────────────────────────────────────

    private fun handleGracePeriod(
        state: InternalConnectionState.GracePeriod,
        event: VpnEvent,
    ): Pair<InternalConnectionState?, List<SideEffect>> = when (event) {
        is VpnEvent.Hysteria2Connected -> {
            // A reconnection within the grace window restores Connected with the original
            // connectedAt, so the session time is kept. A null backend in the event keeps the old
            // one. No generation check is made here.
            val st =
                InternalConnectionState.Connected(
                    server = state.server,
                    connectedAt = state.connectedAt,
                    generation = state.generation,
                    backendAddress = event.backendAddress ?: state.backendAddress,
                )
            // Only the grace timer is cancelled. Nothing else needs restarting, because entering
            // GracePeriod started only that timer.
            st to listOf(SideEffect.CancelGracePeriod)
        }

        is VpnEvent.GracePeriodExpired -> {
            // Grace period elapsed — move to Reconnecting.
            val nowMs = System.currentTimeMillis()
            // The new state is active at attempt 1, and noNetwork and isPaused are not passed.
            val st =
                InternalConnectionState.Reconnecting(
                    server = state.server,
                    connectedAt = state.connectedAt,
                    generation = state.generation,
                    phase = ReconnectPhase.ACTIVE,
                    attempt = 1,
                    backendAddress = state.backendAddress,
                )
            // Phase escalation is started from now, and the 5000 ms watchdog is armed. The
            // PhaseEscalation and WatchdogExpired events that follow are handled in
            // handleReconnecting.
            st to listOf(
                SideEffect.StartPhaseEscalation(nowMs),
                SideEffect.StartWatchdog(timeoutMs = WATCHDOG_MS),
                SideEffect.EmitVpnState(
                    VpnState.Reconnecting(
                        server = state.server,
                        reason = "Reconnecting...",
                        connectedAt = state.connectedAt,
                    ),
                ),
                SideEffect.UpdateNotification(text = "Reconnecting"),
            )
        }

        is VpnEvent.NetworkLost -> {
            // Network loss during the window skips the rest of the grace period, like NetworkLost
            // while Connected.
            val st = InternalConnectionState.Reconnecting(
                server = state.server,
                connectedAt = state.connectedAt,
                generation = state.generation,
                phase = ReconnectPhase.ACTIVE,
                attempt = 1,
                backendAddress = state.backendAddress,
                noNetwork = true,
            )
            // The grace timer is cancelled first. A late GracePeriodExpired would now reach
            // handleReconnecting, which has no branch for it and reports Ignored.
            st to listOf(
                SideEffect.CancelGracePeriod,
                SideEffect.StartNetworkRecovery,
                SideEffect.EmitVpnState(
                    VpnState.Reconnecting(
                        server = state.server,
                        reason = "Network unavailable",
                        connectedAt = state.connectedAt,
                        noNetwork = true,
                    ),
                ),
            )
        }

        // Grace timer owns reconnect; doze wake is swallowed.
        is VpnEvent.DozeWakeRebind -> state to emptyList()

        is VpnEvent.ServiceStopped -> {
            // Both outcomes cancel the grace timer, and the Idle outcome also emits Disconnected.
            serviceStoppedConnectedFamily(
                event,
                state.server,
                state.connectedAt,
                state.generation,
                state.backendAddress,
                listOf(
                    SideEffect.CancelGracePeriod,
                    SideEffect.StopTokenKeepAlive,
                    SideEffect.UnregisterPermanentCallback,
                ),
                listOf(
                    SideEffect.CancelGracePeriod,
                    SideEffect.StopTokenKeepAlive,
                    SideEffect.UnregisterPermanentCallback,
                    SideEffect.EmitVpnState(VpnState.Disconnected),
                ),
            )
        }

        else -> null to emptyList()
    }

    // ── handleReconnecting ──────────────────────────────────────────────────

    private fun handleReconnecting(
        state: InternalConnectionState.Reconnecting,
        event: VpnEvent,
    ): Pair<InternalConnectionState?, List<SideEffect>> = when (event) {
        is VpnEvent.Hysteria2Connected -> {
            // connectedAt preserved from the original Connected when known.
            val preserved = state.connectedAt
            // A positive connectedAt is kept as the session start; zero or less becomes now.
            val anchor = preserved.takeIf { it > 0L } ?: System.currentTimeMillis()
            val st = InternalConnectionState.Connected(
                server = state.server,
                connectedAt = anchor,
                generation = state.generation,
                backendAddress = event.backendAddress ?: state.backendAddress,
            )
            // Cancels what the grace-expiry path armed (phase escalation and the watchdog), plus
            // network recovery, before announcing Connected.
            st to listOf(
                SideEffect.CancelPhaseEscalation,
                SideEffect.CancelWatchdog,
                SideEffect.CleanupNetworkRecovery,
                SideEffect.EmitVpnState(VpnState.Connected(anchor, state.server)),
                SideEffect.UpdateNotification(text = "Connected"),
            )
        }

        is VpnEvent.PhaseEscalation -> {
            // Maps the event's target onto the UI-facing ReconnectPhase. The when is exhaustive
            // over both targets, so adding a target forces an update here.
            val newPhase =
                when (event.newPhase) {
                    ReconnectPhaseTarget.UNSTABLE -> ReconnectPhase.UNSTABLE
                    ReconnectPhaseTarget.UNREACHABLE -> ReconnectPhase.UNREACHABLE
                }
            val st = state.copy(phase = newPhase)
            // The emission is derived from the updated state rather than built by hand as in the
            // other branches.
            st to listOf(SideEffect.EmitVpnState(st.toVpnState()))
        }

        is VpnEvent.NetworkRestored -> {
            // Network restoration moves straight to ActiveReconnect at NOTIFY_NETWORK and asks for
            // a network-change notification, not a full restart.
            val st = InternalConnectionState.ActiveReconnect(
                server = state.server,
                connectedAt = state.connectedAt,
                generation = state.generation,
                step = ActiveReconnectStep.NOTIFY_NETWORK,
            )
            st to listOf(
                SideEffect.CancelPhaseEscalation,
                SideEffect.CancelWatchdog,
                SideEffect.NotifyNetworkChange,
                SideEffect.EmitVpnState(
                    VpnState.Reconnecting(
                        server = state.server,
                        reason = "Network restored, reconnecting...",
                        connectedAt = state.connectedAt,
                    ),
                ),
            )
        }

        is VpnEvent.WatchdogExpired -> {
            // No network — keep waiting; otherwise trigger active reconnect.
            if (state.noNetwork) {
                // With no network, the watchdog expiry is accepted without change and no new
                // watchdog is armed.
                state to emptyList()
            } else {
                val st = InternalConnectionState.ActiveReconnect(
                    server = state.server,
                    connectedAt = state.connectedAt,
                    generation = state.generation,
                    step = ActiveReconnectStep.NOTIFY_NETWORK,
                )
                // Only phase escalation is cancelled, because the watchdog has just fired.
                st to listOf(
                    SideEffect.CancelPhaseEscalation,
                    SideEffect.TriggerActiveReconnect,
                )
            }
        }

        is VpnEvent.RecoveryTimeout -> {
            // Only the flags change. The phase and attempt stay, so the UI can show the attempt from
            // the current attempt.
            val st = state.copy(
                noNetwork = true,
                isPaused = true,
            )
            // Escalation is cancelled, but no network recovery is started here.
            st to listOf(
                SideEffect.CancelPhaseEscalation,
                SideEffect.EmitVpnState(
                    VpnState.Reconnecting(
                        server = state.server,
                        attempt = state.attempt,
                        reason = "Waiting for network...",
                        isPaused = true,
                        connectedAt = state.connectedAt,
                        noNetwork = true,
                    ),
                ),
            )
        }

        is VpnEvent.DiscoveryFailed -> {
            // A network error keeps Reconnecting, marks noNetwork and starts network recovery. Any
            // other failure is terminal and stops the box service.
            if (event.isNetworkError) {
                state.copy(
                    noNetwork = true,
                ) to listOf(SideEffect.StartNetworkRecovery)
            } else {
                val st =
                    InternalConnectionState.Failed(
                        error = VpnError.DiscoveryFailed(event.reason),
                        server = state.server,
                    )
                st to listOf(
                    SideEffect.StopBoxService,
                    SideEffect.EmitVpnState(
                        VpnState.Error(
                            error = VpnError.DiscoveryFailed(event.reason),
                            server = state.server,
                        ),
                    ),
                )
            }
        }

        is VpnEvent.ServiceStopped -> {
            // The paused outcome keeps recovery running and adds its own start. The Idle outcome
            // also cleans up network recovery and emits Disconnected.
            serviceStoppedConnectedFamily(
                event,
                state.server,
                state.connectedAt,
                state.generation,
                state.backendAddress,
                listOf(
                    SideEffect.CancelPhaseEscalation,
                    SideEffect.CancelWatchdog,
                    SideEffect.StopTokenKeepAlive,
                ),
                listOf(
                    SideEffect.CancelPhaseEscalation,
                    SideEffect.CancelWatchdog,
                    SideEffect.CleanupNetworkRecovery,
                    SideEffect.StopTokenKeepAlive,
                    SideEffect.EmitVpnState(VpnState.Disconnected),
                ),
            )
        }

        is VpnEvent.AutoReconnectNetworkAvailable -> {
            // Moves to ActiveReconnect whatever noNetwork or isPaused say, and does not cancel
            // escalation or the watchdog.
            val st = InternalConnectionState.ActiveReconnect(
                server = state.server,
                connectedAt = state.connectedAt,
                generation = state.generation,
                step = ActiveReconnectStep.NOTIFY_NETWORK,
            )
            st to listOf(SideEffect.TriggerActiveReconnect)
        }

        is VpnEvent.DozeWakeRebind -> {
            // A doze wake starts an active reconnect only when noNetwork is false. With noNetwork
            // set, the event is accepted and nothing happens.
            if (!state.noNetwork) {
                val st = InternalConnectionState.ActiveReconnect(
                    server = state.server,
                    connectedAt = state.connectedAt,
                    generation = state.generation,
                    step = ActiveReconnectStep.NOTIFY_NETWORK,
                )
                st to listOf(
                    SideEffect.CancelPhaseEscalation,
                    SideEffect.CancelWatchdog,
                    SideEffect.TriggerActiveReconnect,
                )
            } else {
                state to emptyList()
            }
        }

        is VpnEvent.PausedReconnectEntered -> {
            // Keeps attempt, phase and backend; only noNetwork and isPaused change. The UI
            // emission does not pass attempt.
            val st = state.copy(
                noNetwork = event.noNetwork,
                isPaused = true,
            )
            st to listOf(
                SideEffect.EmitVpnState(
                    VpnState.Reconnecting(
                        server = state.server,
                        reason = event.pauseReason.pausedUiReason(),
                        isPaused = true,
                        connectedAt = state.connectedAt,
                        noNetwork = event.noNetwork,
                        pauseReason = event.pauseReason,
                    ),
                ),
            )
        }

        is VpnEvent.ActiveRecoveryUnpaused -> {
            // Unpausing a state that is not paused is accepted silently, so repeated events emit
            // nothing.
            if (!state.isPaused) {
                state to emptyList()
            } else {
                // Example: a reason of doze_exit gives the UI text Resuming after doze_exit.
                // noNetwork is kept as it was.
                val st = state.copy(isPaused = false)
                st to listOf(
                    SideEffect.EmitVpnState(
                        VpnState.Reconnecting(
                            server = state.server,
                            attempt = state.attempt,
                            reason = "Resuming after ${event.reason}",
                            isPaused = false,
                            connectedAt = state.connectedAt,
                            noNetwork = state.noNetwork,
                        ),
                    ),
                )
            }
        }

        is VpnEvent.RuntimeReconnectRestart ->
            runtimeReconnectRestartSession(
                state.server,
                state.connectedAt,
                state.generation,
                event.reason,
            )

        is VpnEvent.FailoverStarted -> {
            // Failover clears both the pause and no-network flags and takes the event's attempt,
            // while phase and backend stay.
            val st = state.copy(
                attempt = event.attempt,
                noNetwork = false,
                isPaused = false,
            )
            st to listOf(
                SideEffect.EmitVpnState(
                    VpnState.Reconnecting(
                        server = state.server,
                        attempt = event.attempt,
                        reason = "Switching backend (${event.attempt}/${event.maxAttempts})...",
                        isPaused = false,
                        connectedAt = state.connectedAt,
                        noNetwork = false,
                    ),
                ),
            )
        }

        else -> null to emptyList()
    }

    // ── handleActiveReconnect ───────────────────────────────────────────────

    private fun handleActiveReconnect(
        state: InternalConnectionState.ActiveReconnect,
        event: VpnEvent,
    ): Pair<InternalConnectionState?, List<SideEffect>> = when (event) {
        is VpnEvent.Connect -> {
            // A new Connect abandons the reconnect and starts a fresh session with a new
            // generation. connectedAt is not passed, so the old session start is dropped.
            val gen = nextGeneration()
            val st =
                InternalConnectionState.Preparing(
                    server = event.server,
                    attempt = event.attempt,
                    generation = gen,
                    step = ConnectionStep.INITIALIZING,
                )
            st to listOf(SideEffect.FetchCredentials(event.server), emitVpnState(st))
        }

        is VpnEvent.Hysteria2Connected -> {
            // Unlike in Reconnecting, the backend address comes only from the event, even when it
            // is null.
            val preserved = state.connectedAt
            val anchor = preserved.takeIf { it > 0L } ?: System.currentTimeMillis()
            val st = InternalConnectionState.Connected(
                server = state.server,
                connectedAt = anchor,
                generation = state.generation,
                backendAddress = event.backendAddress,
            )
            st to listOf(
                SideEffect.CleanupNetworkRecovery,
                SideEffect.EmitVpnState(VpnState.Connected(anchor, state.server)),
                SideEffect.UpdateNotification(text = "Connected"),
            )
        }

        is VpnEvent.QuicReconnected -> {
            // A QUIC-level reconnect keeps the connected time but sets no backend address, and no
            // notification update is emitted.
            val preserved = state.connectedAt
            val anchor = preserved.takeIf { it > 0L } ?: System.currentTimeMillis()
            InternalConnectionState.Connected(
                server = state.server,
                connectedAt = anchor,
                generation = state.generation,
                backendAddress = null,
            ) to listOf(
                SideEffect.CleanupNetworkRecovery,
                SideEffect.EmitVpnState(VpnState.Connected(anchor, state.server)),
            )
        }

        is VpnEvent.ActiveReconnectExhausted -> {
            // Exhaustion stays in ActiveReconnect but switches to FULL_CYCLE. Because the step is
            // no longer FAST_RESTART, later ServiceStopping, VpnServiceRequested, ServiceStarting
            // and ServiceStarted events are Ignored, and ServiceStopped goes through the
            // connected-family helper.
            val st = state.copy(step = ActiveReconnectStep.FULL_CYCLE)
            // The service is stopped and credentials are cleared before the full-cycle reconnect
            // is requested for the same server.
            st to listOf(
                SideEffect.StopBoxService,
                SideEffect.ClearCredentials,
                SideEffect.ReconnectFullCycle(state.server),
            )
        }

        is VpnEvent.FastReconnectAttempt -> {
            // Can re-enter FAST_RESTART from any step, FULL_CYCLE included, and restarts the box
            // service.
            val st = state.copy(step = ActiveReconnectStep.FAST_RESTART)
            st to listOf(
                SideEffect.StartBoxService,
                SideEffect.EmitVpnState(
                    VpnState.Reconnecting(
                        server = state.server,
                        reason = "Fast reconnect...",
                        connectedAt = state.connectedAt,
                    ),
                ),
            )
        }

        // During FAST_RESTART the restart owns the service lifecycle.
        is VpnEvent.ServiceStopping ->
            if (state.step == ActiveReconnectStep.FAST_RESTART) {
                // Stop events during the restart are expected and are accepted without change.
                state to emptyList()
            } else {
                null to emptyList()
            }

        is VpnEvent.ServiceStopped ->
            if (state.step == ActiveReconnectStep.FAST_RESTART) {
                state to emptyList()
            } else {
                // No backend address and no pause-side effects are passed, so a recoverable stop
                // yields a paused Reconnecting with only the shared recovery effects.
                serviceStoppedConnectedFamily(
                    event,
                    state.server,
                    state.connectedAt,
                    state.generation,
                    null,
                    emptyList(),
                    listOf(
                        SideEffect.CleanupNetworkRecovery,
                        SideEffect.EmitVpnState(VpnState.Disconnected),
                    ),
                )
            }

        is VpnEvent.VpnServiceRequested,
        is VpnEvent.ServiceStarting,
        ->
            if (state.step == ActiveReconnectStep.FAST_RESTART) {
                state to emptyList()
            } else {
                null to emptyList()
            }

        // FAST_RESTART: service started → WaitingForDiscovery.
        is VpnEvent.ServiceStarted ->
            if (state.step == ActiveReconnectStep.FAST_RESTART) {
                // The restarted session keeps the generation and connectedAt, but restarts the
                // attempt at 1 and passes no isGeoSwitch flag.
                val st = InternalConnectionState.WaitingForDiscovery(
                    server = state.server,
                    attempt = 1,
                    generation = state.generation,
                    connectedAt = state.connectedAt,
                )
                st to listOf(
                    SideEffect.StartLogClient,
                    SideEffect.StartStatusClient,
                )
            } else {
                null to emptyList()
            }

        is VpnEvent.RuntimeReconnectRestart ->
            runtimeReconnectRestartSession(
                state.server,
                state.connectedAt,
                state.generation,
                event.reason,
            )

        else -> null to emptyList()
    }

    // ── handleServerSwitching ───────────────────────────────────────────────

    private fun handleServerSwitching(
        state: InternalConnectionState.ServerSwitching,
        event: VpnEvent,
    ): Pair<InternalConnectionState?, List<SideEffect>> = when (event) {
        is VpnEvent.ServiceStopped -> {
            // The old service stopping is the cue to connect to the target. Credentials are
            // cleared a second time after SwitchServer, and ConnectToServer always passes
            // isGeoSwitch = true.
            val st =
                state.copy(
                    step = ServerSwitchStep.CONNECTING,
                )
            st to listOf(
                SideEffect.ClearCredentials,
                SideEffect.ConnectToServer(state.toServer, isGeoSwitch = true),
            )
        }

        is VpnEvent.Connect -> {
            // A Connect during a switch keeps the old connectedAt and marks the session as a geo
            // switch. That flag is carried into AwaitingDataExchange and blocks the early
            // Connected emit there.
            val gen = nextGeneration()
            val st =
                InternalConnectionState.Preparing(
                    server = event.server,
                    attempt = event.attempt,
                    generation = gen,
                    isGeoSwitch = true,
                    step = ConnectionStep.INITIALIZING,
                    connectedAt = state.connectedAt,
                )
            st to listOf(SideEffect.FetchCredentials(event.server), emitVpnState(st))
        }

        // Stray tunnel/discovery events during the switch are swallowed.
        is VpnEvent.Hysteria2Connected,
        is VpnEvent.Hysteria2Disconnected,
        is VpnEvent.DiscoveryFailed,
        is VpnEvent.DiscoverySucceeded,
        ->
            state to emptyList()

        else -> null to emptyList()
    }

    // ── handleDisconnecting ─────────────────────────────────────────────────

    private fun handleDisconnecting(
        state: InternalConnectionState.Disconnecting,
        event: VpnEvent,
    ): Pair<InternalConnectionState?, List<SideEffect>> = when (event) {
        is VpnEvent.ServiceStopped -> {
            // Only the service stop completes teardown. The stray events listed below are
            // absorbed, and any other event is Ignored.
            InternalConnectionState.Idle to listOf(
                SideEffect.ClearCredentials,
                SideEffect.StopLogClient,
                SideEffect.StopStatusClient,
                SideEffect.EmitVpnState(VpnState.Disconnected),
            )
        }

        // Stray tunnel/service events during teardown are swallowed.
        is VpnEvent.Hysteria2Connected,
        is VpnEvent.Hysteria2Disconnected,
        is VpnEvent.DiscoveryFailed,
        is VpnEvent.DiscoverySucceeded,
        is VpnEvent.ServiceStarting,
        is VpnEvent.ServiceStarted,
        ->
            state to emptyList()

        // Repeated Disconnect while already disconnecting.
        is VpnEvent.Disconnect -> state to emptyList()

        else -> null to emptyList()
    }

    // ── handleFailed ────────────────────────────────────────────────────────

    private fun handleFailed(
        state: InternalConnectionState.Failed,
        event: VpnEvent,
    ): Pair<InternalConnectionState?, List<SideEffect>> = when (event) {
        is VpnEvent.Connect -> {
            // A new Connect leaves Failed with a fresh generation and starts from INITIALIZING,
            // just as from Idle.
            val gen = nextGeneration()
            val st =
                InternalConnectionState.Preparing(
                    server = event.server,
                    attempt = event.attempt,
                    generation = gen,
                    step = ConnectionStep.INITIALIZING,
                )
            st to listOf(SideEffect.FetchCredentials(event.server), emitVpnState(st))
        }

        // Re-enter paused Reconnecting when a server is known; otherwise stay Failed.
        is VpnEvent.PausedReconnectEntered -> {
            // The event's server wins, with the failed state's server as the fallback.
            val preservedServer = event.server ?: state.server
            // Without any server there is nothing to reconnect to, so Failed is kept and the event
            // still counts as accepted.
            if (preservedServer == null) {
                state to emptyList()
            } else {
                // connectedAt and generation come from the event, not from the failed state.
                pausedReconnectFromConnectPath(
                    preservedServer,
                    event.connectedAt,
                    event.generation,
                    event,
                )
            }
        }

        is VpnEvent.ServiceStopped -> {
            // Already terminal Failed.
            state to emptyList()
        }

        is VpnEvent.Disconnect -> {
            // Manual disconnect — back to Idle.
            InternalConnectionState.Idle to listOf(
                SideEffect.EmitVpnState(VpnState.Disconnected),
            )
        }

        else -> null to emptyList()
    }

    // ── toFailed helper ─────────────────────────────────────────────────────

    private fun toFailed(
        state: InternalConnectionState,
        error: VpnError,
    ): Pair<InternalConnectionState?, List<SideEffect>> {
        // Reads currentServer, which lets the helper accept any state type. Every caller here
        // passes a WaitingForDiscovery.
        val server = state.currentServer
        val st =
            InternalConnectionState.Failed(error = error, server = server)
        // The box service is stopped before the error is emitted.
        return st to listOf(
            SideEffect.StopBoxService,
            SideEffect.EmitVpnState(
                VpnState.Error(
                    error = error,
                    server = server,
                ),
            ),
        )
    }

    /**
     * Differs from toFailed by taking the server from the caller and by not stopping the box
     * service; only the Error emission is returned.
     */
    private fun failClosed(
        error: VpnError,
        server: Server?,
    ): Pair<InternalConnectionState?, List<SideEffect>> =
        InternalConnectionState.Failed(
            error = error,
            server = server,
        ) to listOf(
            SideEffect.EmitVpnState(
                VpnState.Error(
                    error = error,
                    server = server,
                ),
            ),
        )

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun emitVpnState(state: InternalConnectionState): SideEffect.EmitVpnState =
        SideEffect.EmitVpnState(state.toVpnState())

    /**
     * Promotes a connect-pipeline state to Connected with the caller's connectedAt as given,
     * without the fallback for values of zero or less that is used elsewhere.
     */
    private fun holdConnectedFromConnectPipeline(
        state: InternalConnectionState,
        connectedAt: Long,
    ): Pair<InternalConnectionState?, List<SideEffect>> {
        // The server check runs before the state-type check. A state without a server is therefore
        // accepted unchanged even outside the pipeline, while a state with a server outside the
        // pipeline is Ignored.
        val server = state.currentServer ?: return state to emptyList()
        if (state !is InternalConnectionState.Preparing &&
            state !is InternalConnectionState.WaitingForDiscovery &&
            state !is InternalConnectionState.AwaitingDataExchange
        ) {
            return null to emptyList()
        }
        // Keeps the pipeline state's generation, so later generation-tagged events still match.
        val gen = when (state) {
            is InternalConnectionState.Preparing -> state.generation
            is InternalConnectionState.WaitingForDiscovery -> state.generation
            is InternalConnectionState.AwaitingDataExchange -> state.generation
            else -> nextGeneration()
        }
        // Only AwaitingDataExchange has a backend address here; coming from Preparing or
        // WaitingForDiscovery it is null.
        val backend = (state as? InternalConnectionState.AwaitingDataExchange)?.backendAddress
        val st =
            InternalConnectionState.Connected(
                server = server,
                connectedAt = connectedAt,
                generation = gen,
                backendAddress = backend,
            )
        // Cancels the ADE budget and starts token keep-alive. Unlike connectedFromAde, it neither
        // registers the permanent callback nor updates the notification.
        return st to listOf(
            SideEffect.CancelAdeDataplaneBudget,
            SideEffect.StartTokenKeepAlive,
            emitVpnState(st),
        )
    }

    /**
     * After a service stop on the connect path, chooses between the caller's fallback outcome and
     * a paused Reconnecting.
     */
    private fun serviceStoppedConnectPathFamily(
        event: VpnEvent.ServiceStopped,
        server: Server,
        connectedAt: Long,
        generation: Long,
        pauseStatusQuo: Pair<InternalConnectionState?, List<SideEffect>>,
    ): Pair<InternalConnectionState?, List<SideEffect>> {
        // Any one of these keeps the fallback: a connect still in flight, external revocation,
        // intent off, or the user having turned it off. Recovery needs intent on, no user-off, no
        // revocation and no connect in flight.
        if (event.connectInFlight || event.externallyRevoked || !event.intentOn || event.userOff) return pauseStatusQuo
        val reason = VpnPauseReason.TRANSIENT_CONNECT
        // The state is paused with no backend address, and the caller's connectedAt and generation
        // are kept.
        val st = InternalConnectionState.Reconnecting(
            server = server,
            connectedAt = connectedAt,
            generation = generation,
            phase = ReconnectPhase.ACTIVE,
            attempt = 1,
            backendAddress = null,
            noNetwork = false,
            isPaused = true,
        )
        // Network recovery starts before the UI emission, which is followed by the auto-reconnect
        // registration and the notification update.
        return st to listOf(
            SideEffect.StartNetworkRecovery,
            SideEffect.EmitVpnState(
                VpnState.Reconnecting(
                    server = server,
                    reason = reason.pausedUiReason(),
                    isPaused = true,
                    connectedAt = connectedAt,
                    noNetwork = false,
                    pauseReason = reason,
                ),
            ),
            SideEffect.RegisterAutoReconnect,
            SideEffect.UpdateNotification(text = "Reconnecting"),
        )
    }

    /**
     * Same decision as the connect-path helper, but the blocked outcome is always Idle with the
     * caller's status-quo effects, and a known backend address is kept in the paused Reconnecting.
     */
    private fun serviceStoppedConnectedFamily(
        event: VpnEvent.ServiceStopped,
        server: Server,
        connectedAt: Long,
        generation: Long,
        backendAddress: String?,
        pauseEffects: List<SideEffect>,
        statusQuoEffects: List<SideEffect>,
    ): Pair<InternalConnectionState?, List<SideEffect>> {
        // When any flag blocks recovery, Idle is returned even from Connected, GracePeriod,
        // Reconnecting or ActiveReconnect.
        if (event.connectInFlight || event.externallyRevoked || !event.intentOn || event.userOff) {
            return InternalConnectionState.Idle to statusQuoEffects
        }
        val reason = VpnPauseReason.TRANSIENT_CONNECT
        val st = InternalConnectionState.Reconnecting(
            server = server,
            connectedAt = connectedAt,
            generation = generation,
            phase = ReconnectPhase.ACTIVE,
            attempt = 1,
            backendAddress = backendAddress,
            noNetwork = false,
            isPaused = true,
        )
        // Unlike the connect-path helper, the UI state carries attempt 1 and is emitted before
        // recovery starts, and no notification update is included.
        val recoveryFx = listOf(
            SideEffect.EmitVpnState(
                VpnState.Reconnecting(
                    server = server,
                    attempt = 1,
                    reason = reason.pausedUiReason(),
                    isPaused = true,
                    connectedAt = connectedAt,
                    noNetwork = false,
                    pauseReason = reason,
                ),
            ),
            SideEffect.StartNetworkRecovery,
            SideEffect.RegisterAutoReconnect,
        )
        // The caller's own cleanup runs before the shared recovery effects.
        return st to (pauseEffects + recoveryFx)
    }

    /**
     * Shared by Preparing, WaitingForDiscovery and Failed to enter a paused Reconnecting with no
     * backend address. It does not register auto-reconnect; the service-alert branches add that
     * themselves.
     */
    private fun pausedReconnectFromConnectPath(
        server: Server,
        connectedAt: Long,
        generation: Long,
        event: VpnEvent.PausedReconnectEntered,
    ): Pair<InternalConnectionState?, List<SideEffect>> {
        val st = InternalConnectionState.Reconnecting(
            server = server,
            connectedAt = connectedAt,
            generation = generation,
            phase = ReconnectPhase.ACTIVE,
            attempt = 1,
            backendAddress = null,
            noNetwork = event.noNetwork,
            isPaused = true,
        )
        // Recovery starts first, then the UI and the notification are updated. The pause reason
        // from the event supplies both the UI text and the pauseReason field.
        return st to listOf(
            SideEffect.StartNetworkRecovery,
            SideEffect.EmitVpnState(
                VpnState.Reconnecting(
                    server = server,
                    reason = event.pauseReason.pausedUiReason(),
                    isPaused = true,
                    connectedAt = connectedAt,
                    noNetwork = event.noNetwork,
                    pauseReason = event.pauseReason,
                ),
            ),
            SideEffect.UpdateNotification(text = "Reconnecting"),
        )
    }

    /**
     * Same-generation tunnel restart: ActiveReconnect(FAST_RESTART) + restart side effect
     * that preserves the connect intent.
     */
    private fun runtimeReconnectRestartSession(
        server: Server,
        connectedAt: Long,
        generation: Long,
        reason: String = "runtime reconnect restart",
    ): Pair<InternalConnectionState?, List<SideEffect>> {
        // The generation is not bumped, so events tagged with the running session keep matching
        // across the restart.
        val st = InternalConnectionState.ActiveReconnect(
            server = server,
            connectedAt = connectedAt,
            generation = generation,
            step = ActiveReconnectStep.FAST_RESTART,
        )
        // The UI emission comes before the restart effect, which receives the reason string. The
        // default reason applies only when a caller omits it, and every caller here passes
        // event.reason.
        return st to listOf(
            SideEffect.EmitVpnState(
                VpnState.Reconnecting(
                    server = server,
                    reason = "Reconnecting...",
                    connectedAt = connectedAt,
                ),
            ),
            SideEffect.RunTunnelRestartPreservingIntent(reason),
        )
    }

    private fun connectedFromAde(
        state: InternalConnectionState.AwaitingDataExchange,
    ): Pair<InternalConnectionState?, List<SideEffect>> {
        // The connected time is taken when data exchange is verified rather than reused from
        // state.connectedAt, so it can differ from an earlier early-green emission.
        val connectedAt = System.currentTimeMillis()
        val st = InternalConnectionState.Connected(
            server = state.server,
            connectedAt = connectedAt,
            generation = state.generation,
            backendAddress = state.backendAddress,
        )
        // This is the full Connected set: budget cancel, token keep-alive, permanent callback, UI
        // and notification, in that order.
        return st to listOf(
            SideEffect.CancelAdeDataplaneBudget,
            SideEffect.StartTokenKeepAlive,
            SideEffect.RegisterPermanentCallback,
            SideEffect.EmitVpnState(VpnState.Connected(connectedAt, state.server)),
            SideEffect.UpdateNotification(text = "Connected"),
        )
    }

    private fun earlyGreenEmitOrNull(
        state: InternalConnectionState.AwaitingDataExchange,
        event: VpnEvent,
    ): SideEffect.EmitVpnState? {
        // There is no early emit unless SmClusterCutover.shouldApplyEarlyGreenEmit returns true
        // for this event.
        if (!SmClusterCutover.shouldApplyEarlyGreenEmit(event)) return null
        // Geo switches never get the early emit, so they show Connected only after
        // DataPlaneVerified.
        if (state.isGeoSwitch) return null
        // Uses the state's connectedAt when it is positive, for example a start carried over from
        // an earlier session; otherwise it uses now.
        val connectedAt = state.connectedAt.takeIf { it > 0L } ?: System.currentTimeMillis()
        return SideEffect.EmitVpnState(VpnState.Connected(connectedAt, state.server))
    }

    /**
     * Used only in log lines. A class without a simple name, such as an anonymous one, prints
     * Unknown.
     */
    private val InternalConnectionState.stateName: String
        get() = this::class.simpleName ?: "Unknown"

    private val VpnEvent.eventName: String
        get() = this::class.simpleName ?: "Unknown"

    private val SideEffect.effectName: String
        get() = this::class.simpleName ?: "Unknown"
}
