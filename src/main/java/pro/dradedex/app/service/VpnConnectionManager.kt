/*
 * Keeps one VPN attempt current at a time through a generation number. connect takes a new
 * generation, and much of the async work it starts (status settling, watchdogs, discovery holds,
 * probes) compares a captured generation against connectionGeneration and drops its result once a
 * newer attempt exists. User requests set intent in Settings and the volatile flags, feed events
 * to the state machine under transitionLock, and publish VpnState. Service status callbacks are
 * applied one at a time on a single-thread dispatcher, and the collectors launched in init arm and
 * cancel the watchdogs as the state moves. Errors read from the engine log go through a one-shot
 * stopRequested guard into stopServiceAndNotify, and the lazily built coordinators reach back
 * through Host objects that read and write the same flags.
 */
package pro.dradedex.app.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.bg.DefaultNetworkMonitor
import io.nekohasekai.sfa.bg.ServiceConnection
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.utils.CommandClient
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import dagger.hilt.android.qualifiers.ApplicationContext
import okhttp3.ConnectionPool
import pro.dradedex.app.auth.SessionManager
import pro.dradedex.app.data.api.DradeDexApi
import pro.dradedex.app.data.local.DeviceIdentity
import pro.dradedex.app.data.local.SecureStorage
import pro.dradedex.app.domain.model.ConnectionLog
import pro.dradedex.app.domain.model.ConnectionLogEntry
import pro.dradedex.app.domain.model.ConnectionProgress
import pro.dradedex.app.domain.model.ConnectionStep
import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.domain.model.TrafficStats
import pro.dradedex.app.domain.model.VpnError
import pro.dradedex.app.domain.model.VpnPauseReason
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.domain.model.isDropoutRecoverable
import pro.dradedex.app.domain.repository.AuthRepository
import pro.dradedex.app.domain.repository.DashboardRepository
import pro.dradedex.app.service.statemachine.InternalConnectionState
import pro.dradedex.app.service.statemachine.ProofClearCause
import pro.dradedex.app.service.statemachine.ProofSource
import pro.dradedex.app.service.statemachine.SideEffect
import pro.dradedex.app.service.statemachine.TransitionResult
import pro.dradedex.app.service.statemachine.VpnEvent
import pro.dradedex.app.service.statemachine.VpnStateMachine
import pro.dradedex.app.ui.home.TrustedConnectionProofPolicy
import pro.dradedex.app.ui.home.TrustedConnectionState

/**
 * Owns the VPN connection: every connect, disconnect and switch runs through it. It turns the
 * user's requests into credentials ([VpnCredentialManager]), a sing-box profile ([ProfileBridge])
 * and a start of the VPN service ([BoxService]); it follows the service through its status and
 * log streams ([applyServiceStatusChanged], [VpnConnectionManagerLogMessageHandler]) and drives
 * [VpnStateMachine] with what it sees. The recovery, teardown and purge steps live in the
 * extension files beside this one; this class holds the state they share.
 */
@Singleton
class VpnConnectionManager @Inject constructor(
    @ApplicationContext internal val context: Context,
    internal val profileBridge: ProfileBridge,
    internal val credentialManager: VpnCredentialManager,
    internal val secureStorage: SecureStorage,
    internal val authRepository: AuthRepository,
    internal val authServiceProvider: LibboxAuthServiceProvider,
    internal val sessionManager: SessionManager,
    internal val connectionLogger: ConnectionLogger,
    internal val api: DradeDexApi,
    internal val deviceIdentity: DeviceIdentity,
    internal val dashboardRepository: DashboardRepository,
    internal val tokenRefreshAlarm: TokenRefreshAlarmManager,
    internal val tunOwnershipSupervisor: TunOwnershipSupervisor,
    internal val purgeCoordinator: PurgeCoordinator,
    internal val httpConnectionPool: ConnectionPool,
) : ServiceConnection.Callback {

    /** Outcome of waiting for the engine's backend discovery. */
    enum class DiscoveryResult { SUCCESS, FAILED, TIMEOUT }

    /** Backend the engine reported for one outbound. */
    data class BackendSnapshot(
        val address: String,
        val fqdn: String?,
        val outboundTag: String?,
        val updatedAtMs: Long,
        val serverId: String?,
    )

    /** Projection of the state machine's Layer B proof stamp. */
    data class DataPlaneProof(
        val lastProofAtMs: Long = 0L,
        val source: String = "none",
        val clearedAtMs: Long = 0L,
    )

    /** What the reconnect worker needs to decide whether to heal, connect or skip. */
    internal data class BackgroundRecoverySnapshot(
        val stateKind: PostKillRecoveryPolicy.StateKind,
        val hasRuntimeHandle: Boolean,
        val stateAgeMs: Long,
        val userSwitchInFlight: Boolean,
    )

    /** Resolves the gateway SNI host to the backend's addresses. */
    class DnsResolver {
        suspend fun resolveBackendIps(host: String): List<String> = resolveHostnameAddresses(host)
    }

    // ── Scope, state machine, state ─────────────────────────────────────────

    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + ConnectionManagerExceptionHandler())
    /**
     * The transition calls in this class all run under transitionLock, through trackStateMachine
     * or dispatchVpnEvent; forceState in resetToIdle and nextGeneration in connect are called
     * without it.
     */
    internal val stateMachine = VpnStateMachine()

    /**
     * The lambda given to GuardedVpnStateFlow is publishState, which stores a value with forceSet
     * and restamps stateEnteredAtMs.
     */
    internal val _vpnState: GuardedVpnStateFlow = GuardedVpnStateFlow(VpnState.Disconnected) { next -> publishState(next) }
    val vpnState: StateFlow<VpnState> = _vpnState.asStateFlow()

    /**
     * With extraBufferCapacity 32, tryEmit in connect and disconnect returns at once while fewer
     * than 32 events are waiting for a slow collector; past that it returns false and the event is
     * lost. With no collector and no replay an emitted event is simply dropped.
     */
    internal val _connectionEvents = MutableSharedFlow<ConnectionEvent>(extraBufferCapacity = 32)
    val connectionEvents: SharedFlow<ConnectionEvent> = _connectionEvents.asSharedFlow()

    internal val _currentServer = MutableStateFlow<Server?>(null)
    val currentServer: StateFlow<Server?> = _currentServer.asStateFlow()

    internal val _connectedBackendAddress = MutableStateFlow<String?>(null)
    val connectedBackendAddress: StateFlow<String?> = _connectedBackendAddress.asStateFlow()

    /**
     * Written only in runSideEffect on ProjectLayerBProofStamp, so it mirrors the state machine's
     * stamp rather than any probe result directly.
     */
    internal val _dataPlaneProof = MutableStateFlow(DataPlaneProof())
    val dataPlaneProof: StateFlow<DataPlaneProof> = _dataPlaneProof.asStateFlow()

    /**
     * Fed by the combine in init from vpnState and _dataPlaneProof; beginUserConnectPreparing also
     * sets it to Connecting directly, and the next combine emission may replace that.
     */
    private val _trustedConnectionState = MutableStateFlow<TrustedConnectionState>(TrustedConnectionState.Disconnected)
    val trustedConnectionState: StateFlow<TrustedConnectionState> = _trustedConnectionState.asStateFlow()

    internal val _lastConnectedTransitionAtMs = MutableStateFlow(0L)
    val lastConnectedTransitionAtMs: StateFlow<Long> = _lastConnectedTransitionAtMs.asStateFlow()

    /**
     * Raised by recordStickyKernelPurgeFailure after two failed purges on one TUN generation;
     * being private, it is lowered only by dismissFootprintWithoutOwnerAdvisory.
     */
    private val _footprintWithoutOwnerAdvisory = MutableStateFlow(false)
    val footprintWithoutOwnerAdvisory: StateFlow<Boolean> = _footprintWithoutOwnerAdvisory.asStateFlow()

    private val _trafficStats = MutableStateFlow(TrafficStats())
    val trafficStats: StateFlow<TrafficStats> = _trafficStats.asStateFlow()

    /**
     * Starts as Stopped; stopServiceAndWait skips the stop while it reads Stopped, and
     * awaitStartSettled watches it together with vpnState.
     */
    internal val _lastKnownStatus = MutableStateFlow(Status.Stopped)
    internal val lastKnownStatus: Status get() = _lastKnownStatus.value

    val connectionLogEntries: StateFlow<List<ConnectionLogEntry>> get() = connectionLogger.entries
    val currentConnectionLog: StateFlow<ConnectionLog?> get() = connectionLogger.currentLog

    /** Whether the engine picks the country itself (the "Auto" server) rather than a chosen one. */
    @Volatile var autoGeo = false
        private set

    // ── Connection bookkeeping shared with the extension files ─────────────

    @Volatile internal var connectionGeneration = 0L
    /**
     * Set by disconnect, switchServer, forceDisconnect, the heal, stop and teardown paths to make
     * a running startTunnel fail its next check and to quiet the watchdogs; connect clears it for
     * the new attempt.
     */
    @Volatile internal var connectionCancelled = false
    /** The error that stopped the current attempt on the error path, which cancels its connect. */
    @Volatile private var stoppedBy: VpnError? = null
    /**
     * While armed, scheduleTunnelRestartPreservingIntent, attemptServerFailover, the paused pivot
     * and the silent re-arm do not reconnect; connect, clearUserOffLatch and the e2e
     * clearExternalRevokeObserved disarm it.
     */
    @Volatile internal var userOffLatch = false
    val isUserOffLatchArmed: Boolean get() = userOffLatch
    /**
     * One-shot guard: launchStop and handleSessionKickedError go ahead only when they flip it from
     * false to true, so the first engine error of an attempt wins. connect resets it and
     * disconnect sets it, which blocks later error stops.
     */
    internal val stopRequested = AtomicBoolean(false)
    @Volatile internal var connectionTime = 0L
    @Volatile internal var connectionStartTime = 0L
    @Volatile internal var lastDisconnectTimestamp = 0L
    /**
     * awaitStartSettled waits this plus START_SETTLE_GRACE_MS, 30 s + 15 s = 45 s by default, and
     * verifyReattachedTunnel waits this long for discovery.
     */
    @Volatile internal var currentConnectionTimeoutMs = DEFAULT_CONNECTION_TIMEOUT_MS

    /**
     * resetDiscoveryTracking completes the old deferred as FAILED before replacing it, so a waiter
     * on the previous attempt is released instead of left waiting. complete on an already
     * completed deferred does nothing, so the first result sticks.
     */
    @Volatile internal var discoverySignal = CompletableDeferred<DiscoveryResult>()
    @Volatile internal var discoverySucceeded = false
    @Volatile internal var discoveryFailed = false
    @Volatile internal var discoveryPhaseStarted = false
    @Volatile internal var discoveryFailureReason: String? = null
    @Volatile internal var discoveryKeyRefreshAttempted = false
    @Volatile internal var dataExchangeConfirmed = false
    @Volatile internal var serviceStoppedSignal: CompletableDeferred<Unit>? = null
    /**
     * Replaced by a fresh deferred before each BoxService.start in startTunnel and completed by
     * clearConnectSessionCeilingTracking.
     */
    @Volatile internal var bindCompletable: CompletableDeferred<Unit>? = null

    /**
     * True for the whole of switchServer, including the connect it awaits, and lowered in its
     * finally; connect reads it to keep the switching Reconnecting state instead of publishing
     * Connecting. recoverAfterSwitchFailure also lowers it.
     */
    @Volatile internal var switchInProgress = false
    @Volatile internal var isGeoSwitch = false
    /**
     * Raised only around the service stop in scheduleTunnelRestartPreservingIntent and
     * publishPausedReconnectStateAfterTeardown, where the engine is meant to stop without a state
     * change, and exposed to runtimeHost; try/finally lowers it even when the wait throws.
     */
    @Volatile internal var internalReconnectInProgress = false
    @Volatile internal var internalReconnectArmedAtMs = 0L
    @Volatile internal var initialNetworkRecoveryStopInProgress = false
    @Volatile internal var activeReconnectInFlight = false
    internal val serviceDestroyedRecoveryArmed = AtomicBoolean(false)
    @Volatile internal var authFailRecoveryAttempted = false
    /**
     * While true, handleAuthFailedError drops further auth failures, so a single recovery runs at
     * a time.
     */
    @Volatile internal var authFailRecoveryInFlight = false
    val isAuthFailRecoveryInFlight: Boolean get() = authFailRecoveryInFlight
    @Volatile internal var tunForwarderBindFailed = false
    /**
     * Counts the failovers of the current chain against MAX_FAILOVER_ATTEMPTS (2) in
     * attemptServerFailover; resetDiscoveryTracking zeroes it on each connect unless
     * failoverRestartPending marks that connect as a failover restart.
     */
    @Volatile internal var failoverAttempts = 0
    /** Set while a failover restart is on its way to connect, so that connect keeps the count. */
    @Volatile private var failoverRestartPending = false
    @Volatile internal var connectingTunFootprintSinceMs = 0L
    @Volatile internal var connectingTunnelStuckStartedAtMs = 0L
    @Volatile internal var pausedStaleSinceMs = 0L
    @Volatile internal var lastHandoverProbeRestartAt = 0L
    internal val handoverProbeGeneration = java.util.concurrent.atomic.AtomicLong(0L)
    /**
     * Together with stickyKernelPurgeFailCount, counts failed bounded purges against one TUN
     * generation; a clean purge clears both and a different generation restarts the count.
     */
    @Volatile internal var stickyKernelPurgeFailGen: TunGeneration? = null
    @Volatile internal var stickyKernelPurgeFailCount = 0
    /**
     * Non-null while a start failure left a kernel residue: set by
     * abortConnectOnKernelResidualGate, cleared by releaseKernelReconnectHold, and reported
     * through isKernelReconnectGateActive.
     */
    @Volatile private var kernelReconnectHoldReason: String? = null
    @Volatile private var userConnectPreparing = false
    /**
     * Restamped only when the VpnState class changes, so isStuckInTransition and
     * backgroundRecoverySnapshot measure time in a kind of state, not since the last emission.
     */
    @Volatile private var stateEnteredAtMs = System.currentTimeMillis()
    @Volatile private var orphanEscalateDeadlineMs = 0L
    @Volatile private var connectSessionCeilingStartedAtMs = 0L

    // Engine log tracking, read and written by the log handler.
    @Volatile internal var e2eForceLibboxStuckSilence = false
    /**
     * Wall time of the latest engine log line; startLibboxStuckWatchdog treats 0 as no log seen
     * yet and does not restart.
     */
    @Volatile internal var lastSingboxLogAt = 0L
    @Volatile internal var lastSniHost: String? = null
    @Volatile internal var currentSelectedOutbound: String? = null
    @Volatile internal var lastSelectedOutboundChangeAt = 0L
    @Volatile internal var lastConnectedBackendOutbound: String? = null
    @Volatile internal var lastLoggedBackendAddress: String? = null
    @Volatile internal var lastLoggedDiscoveredBackend: String? = null
    @Volatile internal var lastLoggedConnectedGeo: String? = null
    @Volatile internal var lastLoggedMatchedGeo: String? = null
    internal val backendSnapshotsByOutbound = ConcurrentHashMap<String, BackendSnapshot>()
    internal val uiLogRateLimits = ConcurrentHashMap<String, Long>()
    internal val dnsResolver = DnsResolver()
    internal val reconnectLoopDetector = ReconnectLoopDetector()
    private val discoveryCircuitBreaker = DiscoveryCircuitBreaker()

    // Jobs and watchdogs.
    @Volatile internal var connectJob: Job? = null
    @Volatile internal var failoverJob: Job? = null
    @Volatile internal var gracePeriodJob: Job? = null
    @Volatile internal var reconnectPhaseJob: Job? = null
    @Volatile internal var reconnectTimeoutJob: Job? = null
    @Volatile internal var singboxReconnectWatchdog: Job? = null
    @Volatile internal var tokenKeepAliveJob: Job? = null
    @Volatile internal var pauseStaleRearmJob: Job? = null
    @Volatile internal var connectGateBackgroundPurgeJob: Job? = null
    /**
     * cancelConnectionJobs leaves connectedHealthJob, connectingHardDeadlineJob,
     * transitionWatchdogJob, libboxStuckWatchdogJob and dozeWakeRecoveryJob alone; each is stopped
     * by its own cancel function or ends when its state check fails.
     */
    @Volatile private var connectedHealthJob: Job? = null
    @Volatile private var connectingHardDeadlineJob: Job? = null
    @Volatile private var transitionWatchdogJob: Job? = null
    @Volatile private var libboxStuckWatchdogJob: Job? = null
    @Volatile private var dozeWakeRecoveryJob: Job? = null
    @Volatile private var adeBudgetJob: Job? = null

    // Engine command clients.
    @Volatile internal var activeLogClientGeneration = 0L
    @Volatile internal var logClientConnected = false
    private var logClient: CommandClient? = null
    private var statusClient: CommandClient? = null
    private var groupsClient: CommandClient? = null
    private val serviceConnection = ServiceConnection(context, this)

    internal val connectivityManager: ConnectivityManager by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    internal val logMessageHandler = VpnConnectionManagerLogMessageHandler(this)
    /**
     * Lazy: recoveryListener is declared further down, and the lambda reads it only when
     * networkRecovery is first used, not while the object is being constructed.
     */
    internal val networkRecovery: NetworkRecoveryManager by lazy { NetworkRecoveryManager(context, scope, recoveryListener) }
    internal val dozeTokenLifecycle: DozeTokenLifecycleCoordinator by lazy {
        DozeTokenLifecycleCoordinator(
            context, scope, secureStorage, authRepository, authServiceProvider, credentialManager,
            tokenRefreshAlarm, tunOwnershipSupervisor, DozeTokenHost(this),
        )
    }
    private val tokenKeepAlive: TokenKeepAliveCoordinator by lazy {
        TokenKeepAliveCoordinator(
            scope, sessionManager, secureStorage, authRepository, authServiceProvider, credentialManager,
            tokenRefreshAlarm, connectionLogger, TokenKeepAliveHost(this),
        )
    }
    /**
     * Lazy for the same reason: runtimeHost is initialized further down and is read only on first
     * use.
     */
    private val runtimeDataPlane: RuntimeDataPlaneTimeoutCoordinator by lazy {
        RuntimeDataPlaneTimeoutCoordinator(context, scope, connectionLogger, runtimeHost)
    }
    /**
     * e2eHost is initialized below this line; the lazy delegate reads it on first use.
     */
    private val e2eInjects: E2eControlPlaneInjects by lazy { E2eControlPlaneInjects(e2eHost) }
    private val teardownLease: TeardownLeaseCoordinator by lazy { TeardownLeaseCoordinator(TeardownLeaseHost(this)) }
    private val boundedPurgeHost: PurgeCoordinator.BoundedPurgeHost by lazy { VpnBoundedPurgeHost(this) }
    private val dataPlaneProbe = DataPlaneProbe()

    /**
     * One transition at a time, each with its effects: an event from another thread (such as the
     * re-probe that an effect launches) waits until the effects before it ran, so an earlier state
     * is never emitted over a later one.
     */
    private val transitionLock = Any()

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so members declared
     * after this block (statusDispatcher, recoveryListener, runtimeHost, e2eHost) are not yet
     * initialized while it runs. Each collector below runs in its own coroutine on scope and sees
     * every later state in its own order.
     */
    init {
        serviceConnection.connect()
        // The ObjectRef carries a value from one emission to the next, seeded with Disconnected,
        // the same value _vpnState starts with.
        scope.launch { vpnState.collect(StateChangeCollector(kotlin.jvm.internal.Ref.ObjectRef<VpnState>().apply { element = VpnState.Disconnected }, this@VpnConnectionManager)) }
        scope.launch { vpnState.collect(ConnectedHealthCollector(kotlin.jvm.internal.Ref.BooleanRef(), this@VpnConnectionManager)) }
        scope.launch { vpnState.collect(ConnectingHangCollector(this@VpnConnectionManager, kotlin.jvm.internal.Ref.BooleanRef())) }
        scope.launch { vpnState.collect(DisconnectWatchdogCollector(this@VpnConnectionManager)) }
        scope.launch { vpnState.collect(StuckWatchdogPolicyCollector(this@VpnConnectionManager)) }
        scope.launch {
            // Recomputed only when vpnState or the proof emits; the wall clock is read at that
            // moment, so a proof growing old produces no new value by itself.
            kotlinx.coroutines.flow.combine(vpnState, _dataPlaneProof) { state, proof ->
                TrustedConnectionProofPolicy.mapTrustedConnectionState(state, userConnectPreparing, proof.lastProofAtMs, System.currentTimeMillis())
            }.collect { _trustedConnectionState.value = it }
        }
        scope.launch {
            kotlinx.coroutines.flow.combine(vpnState, trustedConnectionState) { s, t -> s to t }
                .collect(TrustedNotificationCollector(this@VpnConnectionManager))
        }
    }

    /**
     * Compares classes, not values: Connecting at FETCHING_CREDENTIALS then Connecting at
     * STARTING_VPN keeps the entry time, while Connecting then Connected restamps it.
     */
    private fun publishState(next: VpnState) {
        val previous = _vpnState.value
        if (previous::class != next::class) stateEnteredAtMs = System.currentTimeMillis()
        _vpnState.forceSet(next)
    }

    // ── Service connection callbacks ────────────────────────────────────────

    /** Status changes are applied one at a time, in the order the service reports them. */
    private val statusDispatcher = Dispatchers.Default.limitedParallelism(1)

    /**
     * Starting and Started reach the state machine synchronously on the callback thread, before
     * the launched coroutine applies the status; Stopped and other values are handled only by
     * applyServiceStatusChanged.
     */
    override fun onServiceStatusChanged(status: Status) {
        when (status) {
            Status.Starting -> trackStateMachine(VpnEvent.ServiceStarting, "status")
            Status.Started -> trackStateMachine(VpnEvent.ServiceStarted, "status")
            else -> Unit
        }
        // A later status is seen only once the earlier ones are applied, and a stop waiting on
        // Stopped goes on only once Stopped is applied, so neither overwrites the error it publishes.
        scope.launch(statusDispatcher) {
            // For a non-Stopped status the value is written before and again after applying; the
            // second write changes nothing because a StateFlow ignores an equal value.
            if (status != Status.Stopped) _lastKnownStatus.value = status
            applyServiceStatusChanged(status, status.ordinal)
            _lastKnownStatus.value = status
        }
    }

    /**
     * Launched on scope's default dispatcher, not statusDispatcher, so an alert is not ordered
     * with status changes.
     */
    override fun onServiceAlert(type: Int, message: String?) {
        scope.launch { ServiceAlertCoroutine(this@VpnConnectionManager, type, message).run() }
    }

    // ── State machine ──────────────────────────────────────────────────────

    /** Feeds [event] to the state machine to keep it in step; its effects are not run. */
    fun trackStateMachine(event: VpnEvent, context: String = "") = synchronized(transitionLock) {
        val result = stateMachine.transition(event)
        // An ignored event is only logged; callers get no signal, unlike dispatchVpnEvent, which
        // returns false.
        if (result is TransitionResult.Ignored) Log.d(TAG, "[SM] ignored ${event::class.simpleName} $context")
    }

    /**
     * Feeds [event] to the state machine and runs the effects it returns. An event tagged with a
     * generation other than the current one is stale and dropped. Returns whether it was applied.
     */
    fun dispatchVpnEvent(
        event: VpnEvent,
        context: String = "",
        source: String,
        generation: Long = connectionGeneration,
    ): Boolean {
        // The default argument reads connectionGeneration at call time, so callers that pass none
        // are not stale; only callers that captured a generation earlier, such as watchdogs and
        // the hosts, can be dropped here.
        if (generation != connectionGeneration) {
            Log.d(TAG, "[SM] stale ${event::class.simpleName} gen=$generation current=$connectionGeneration ($source)")
            return false
        }
        synchronized(transitionLock) {
            // Runs for each event that passes the generation check, before the transition and
            // whether or not the transition then succeeds.
            teardownLease.armIfHonest(event)
            val result = stateMachine.transition(event)
            // Ignored and other non-Success results return false and run no effects; returning
            // from inside synchronized releases the lock.
            if (result !is TransitionResult.Success) return false
            Log.d(TAG, "[SM] ${event::class.simpleName} ($source/$context) -> ${result.newState::class.simpleName}")
            // Effects run while transitionLock is still held; RunProofObservedReactions calls
            // trackStateMachine, which takes the same lock again on the same thread, which a JVM
            // monitor allows.
            result.sideEffects.forEach { runSideEffect(it) }
        }
        return true
    }

    /**
     * Runs under transitionLock on the dispatching thread: connect, purges, the teardown ladder
     * and the network notify are launched on scope, and the other branches run inline while the
     * lock is held.
     */
    private fun runSideEffect(effect: SideEffect) {
        // Effects without their own branch fall to else and are only logged.
        when (effect) {
            is SideEffect.EmitVpnState -> _vpnState.value = effect.vpnState
            is SideEffect.StopBoxService -> BoxService.stop(caller = "sm/StopBoxService")
            is SideEffect.StartBoxService -> BoxService.start(caller = "sm/StartBoxService")
            is SideEffect.ForceCloseTun -> BoxService.forceCloseTun("sm/ForceCloseTun")
            is SideEffect.CancelAllJobs -> cancelConnectionJobs()
            is SideEffect.StartLogClient -> startLogClient()
            is SideEffect.StopLogClient -> stopLogClient()
            is SideEffect.StartStatusClient -> startStatusClient()
            is SideEffect.StopStatusClient -> stopStatusClient()
            is SideEffect.StartTokenKeepAlive -> startTokenKeepAlive()
            is SideEffect.StopTokenKeepAlive -> stopTokenKeepAlive()
            is SideEffect.CleanupNetworkRecovery -> networkRecovery.cleanup()
            is SideEffect.RegisterPermanentCallback -> networkRecovery.registerPermanentCallback()
            is SideEffect.UnregisterPermanentCallback -> networkRecovery.unregisterPermanentCallback()
            is SideEffect.RegisterAutoReconnect -> networkRecovery.registerAutoReconnectCallback()
            is SideEffect.StartNetworkRecovery -> startNetworkRecoveryMode()
            is SideEffect.CompleteDiscoverySignal ->
                discoverySignal.complete(if (effect.success) DiscoveryResult.SUCCESS else DiscoveryResult.FAILED)
            is SideEffect.ClearCredentials -> clearCredentialsQuietly()
            is SideEffect.CancelGracePeriod -> { gracePeriodJob?.cancel(); gracePeriodJob = null }
            is SideEffect.StartGracePeriodTimer -> { gracePeriodJob?.cancel(); gracePeriodJob = scope.launch { gracePeriodExpiry() } }
            is SideEffect.StartPhaseEscalation -> startReconnectPhaseEscalation(effect.startTimeMs)
            is SideEffect.CancelPhaseEscalation -> { reconnectPhaseJob?.cancel(); reconnectPhaseJob = null }
            is SideEffect.StartAdeDataplaneBudget -> startAdeDataplaneBudget(effect.durationMs, connectionGeneration)
            is SideEffect.CancelAdeDataplaneBudget -> { adeBudgetJob?.cancel(); adeBudgetJob = null }
            is SideEffect.ConnectToServer -> scope.launch { connect(effect.server) }
            is SideEffect.ReconnectFullCycle -> scheduleTunnelRestartPreservingIntent(effect.server, "sm/reconnect_full_cycle")
            is SideEffect.RunTunnelRestartPreservingIntent ->
                getCurrentOrStateServer()?.let { scheduleTunnelRestartPreservingIntent(it, effect.reason) }
            is SideEffect.RunResidualPurge -> scope.launch { purgeConnectFailureKernelResidualFast(effect.reason) }
            is SideEffect.RunConnectingStuckTeardown, is SideEffect.RunWatchdogTeardown,
            is SideEffect.RunConnectSessionCeilingAbort -> scope.launch { executeHardTeardownLadder(effect::class.simpleName ?: "teardown", false) }
            is SideEffect.RunDataPlaneLostRecovery ->
                getCurrentOrStateServer()?.let { scheduleTunnelRestartPreservingIntent(it, "data_plane_lost") }
            is SideEffect.ProjectLayerBProofStamp -> _dataPlaneProof.value = DataPlaneProof(
                effect.stamp.lastProofAtMs, effect.stamp.source, effect.clearWallMs,
            )
            is SideEffect.RunProofObservedReactions ->
                if (stateMachine.state is InternalConnectionState.AwaitingDataExchange) {
                    // Only while AwaitingDataExchange does a proof advance the machine to
                    // data-plane verified; the effects of that transition are not run, since
                    // trackStateMachine discards them.
                    trackStateMachine(VpnEvent.DataPlaneVerified(effect.stampLabel, connectionGeneration), "proof")
                }
            is SideEffect.NotifyNetworkChange -> scope.launch { notifyNetworkChange() }
            is SideEffect.LogUnexpectedTermination -> connectionLogger.warning(null, "VPN terminated", effect.reason)
            else -> Log.d(TAG, "[SM] effect ${effect::class.simpleName}")
        }
    }

    /**
     * Active reconnect ladder: tells the engine about the current network, then, while the state
     * machine waits on it, checks whether the QUIC path came back on its own (an urltest through the
     * tunnel) or runs the full cycle.
     */
    private suspend fun notifyNetworkChange() {
        // Runs in a coroutine launched by an effect, outside transitionLock; the engine is told
        // about the active network first, so it hears of it even when the state has left
        // ActiveReconnect by the check below.
        networkRecovery.getActiveNetwork()?.let { DefaultNetworkMonitor.notifyNetworkChanged(it) }
        if (stateMachine.state !is InternalConnectionState.ActiveReconnect) return
        // forceUrlTestReprobe records a URLTEST proof when it succeeds, so QuicReconnected arrives
        // with a fresh stamp.
        val event = if (forceUrlTestReprobe("proxy")) VpnEvent.QuicReconnected else VpnEvent.ActiveReconnectExhausted
        dispatchVpnEvent(event, "notify_network_change", "network/active_reconnect")
    }

    // ── Public API ─────────────────────────────────────────────────────────

    fun setAutoGeo(enabled: Boolean) {
        autoGeo = enabled
    }

    fun setCurrentServer(server: Server) {
        _currentServer.value = server
    }

    fun clearUserOffLatch(reason: String) {
        Log.d(TAG, "clearUserOffLatch: $reason")
        userOffLatch = false
    }

    /**
     * Sets the trusted state at once, ahead of the combine in init, which reads
     * userConnectPreparing only when vpnState or the proof next emits.
     */
    fun beginUserConnectPreparing() {
        userConnectPreparing = true
        _trustedConnectionState.value = TrustedConnectionState.Connecting
    }

    /**
     * Clearing does not recompute the trusted state; it changes on the next emission of vpnState
     * or the proof.
     */
    fun clearUserConnectPreparing() {
        userConnectPreparing = false
    }

    fun signalUiDisconnecting() {
        if (_vpnState.value !is VpnState.Disconnected) _vpnState.value = VpnState.Disconnecting
    }

    /**
     * Returns 0 for every state but Connected, including Reconnecting, which also carries
     * connectedAt.
     */
    fun getConnectionDuration(): Long {
        val state = _vpnState.value
        val since = (state as? VpnState.Connected)?.connectedAt ?: return 0L
        return System.currentTimeMillis() - since
    }

    /**
     * Connects to [server]: fetches its credentials, writes the engine profile and starts the VPN
     * service. The result tells whether the start was issued; the outcome arrives in [vpnState].
     */
    suspend fun connect(server: Server, maxRetries: Int = 1): Result<Unit> {
        val previous = connectJob
        // Once startTunnel is running, the cancelled job's runCatching catches the
        // CancellationException and still completes its result as a failure, so the earlier caller
        // returns.
        if (previous?.isActive == true) previous.cancel()
        // The state machine takes the new generation when it accepts Connect; this attempt and the
        // events tagged for it share that number.
        val generationBefore = stateMachine.generation
        trackStateMachine(VpnEvent.Connect(server), "connect")
        // Example: generation 7 before and 8 after Connect means 8 is used; if the machine ignored
        // Connect and still reports 7, the number comes from nextGeneration() instead.
        val generation = stateMachine.generation.takeIf { it > generationBefore } ?: stateMachine.nextGeneration()
        // From here on, events, watchdogs and settle checks tagged with the old number are stale.
        connectionGeneration = generation
        connectionCancelled = false
        stoppedBy = null
        stopRequested.set(false)
        userOffLatch = false
        // Intent is stored in Settings; the restart, failover and paused paths read vpnIntendedOn
        // there to decide whether to reconnect.
        Settings.vpnIntendedOn = true
        Settings.startedByUser = true
        _currentServer.value = server
        // Fails the previous discovery waiter, installs a new signal, and keeps failoverAttempts
        // only when failoverRestartPending marks this connect as a failover restart.
        resetDiscoveryTracking()
        logMessageHandler.resetBackendTracking()
        connectionStartTime = System.currentTimeMillis()
        connectSessionCeilingStartedAtMs = connectionStartTime
        // A failure to read the device id is swallowed and the session log starts with a null id.
        connectionLogger.startNewSession(server.name, server.host, runCatching { deviceIdentity.getDeviceId() }.getOrNull())
        connectionLogger.info(ConnectionStep.INITIALIZING, "Connecting to ${server.name}")
        teardownLease.clearForNewConnectEpoch(generation)
        // During a switch the Reconnecting(isSwitching) state set by switchServer is kept; in any
        // other case Connecting at INITIALIZING is published.
        if (_vpnState.value !is VpnState.Reconnecting || !switchInProgress) {
            _vpnState.value = VpnState.Connecting(ConnectionProgress(step = ConnectionStep.INITIALIZING, server = server))
        }
        _connectionEvents.tryEmit(ConnectionEvent.Connecting(server))
        val result = CompletableDeferred<Result<Unit>>()
        // startTunnel runs as connectJob on scope, where disconnect, switchServer,
        // stopServiceAndNotify and abortStuckPreparingConnect can cancel it, while this caller
        // suspends on result.
        connectJob = scope.launch {
            var attempt = runCatching { startTunnel(server, generation) }
            // A retry happens only after a failed attempt with no newer connect in between.
            // maxRetries 1, the default, gives a single attempt, and 0 or less also gives one,
            // since repeat with a count of 0 or less runs nothing.
            repeat(maxRetries - 1) {
                if (attempt.isSuccess || generation != connectionGeneration) return@repeat
                attempt = runCatching { startTunnel(server, generation) }
            }
            result.complete(attempt)
        }
        val outcome = result.await()
        // Only a failure of the still-current attempt is reported; a superseded attempt returns
        // its Result without touching state. onConnectStartFailed also ignores cancellations.
        outcome.exceptionOrNull()?.let { e -> if (generation == connectionGeneration) onConnectStartFailed(server, e) }
        // An attempt that the error path cancelled fails with that error, the one it publishes.
        val stop = stoppedBy
        if (outcome.exceptionOrNull() is kotlinx.coroutines.CancellationException && stop != null && generation == connectionGeneration) {
            return Result.failure(IllegalStateException(stop.userMessage))
        }
        return outcome
    }

    /**
     * Each step reports progress and feeds the state machine, then check() throws
     * IllegalStateException when a newer connect or a cancel arrived during the step; connect
     * reports that only if the generation still matches, and onConnectStartFailed drops it when
     * connectionCancelled is set.
     */
    private suspend fun startTunnel(server: Server, generation: Long) {
        progress(server, ConnectionStep.FETCHING_CREDENTIALS, "Getting credentials")
        // getOrThrow turns a failed credential fetch into the exception that connect passes to
        // onConnectStartFailed.
        val config = credentialManager.fetchCredentials(server.id).getOrThrow()
        trackStateMachine(VpnEvent.CredentialsFetched)
        check(generation == connectionGeneration && !connectionCancelled) { "connect superseded" }
        progress(server, ConnectionStep.CREATING_PROFILE, "Preparing configuration")
        val gateway = secureStorage.getActiveGatewayDomains()
        profileBridge.createOrUpdateProfile(server, config.credentials, autoGeo, gateway)
        trackStateMachine(VpnEvent.ProfileCreated)
        check(generation == connectionGeneration && !connectionCancelled) { "connect superseded" }
        connectionLogger.info(ConnectionStep.CREATING_PROFILE, "Configuration ready")
        progress(server, ConnectionStep.STARTING_VPN, "Starting VPN service")
        trackStateMachine(VpnEvent.VpnServiceRequested)
        bindCompletable = CompletableDeferred()
        BoxService.start(caller = "VpnConnectionManager.connect")
        awaitStartSettled(generation)
    }

    /**
     * Keeps the attempt in flight until its outcome is published, so the service callbacks take
     * Started as this attempt's (not a reattach) and leave the state to it when the service stops.
     */
    private suspend fun awaitStartSettled(generation: Long) {
        // serviceRan becomes true at the first non-Stopped status, so the Stopped that
        // _lastKnownStatus holds before the service starts is not taken as the service stopping.
        var serviceRan = false
        // Bounded by currentConnectionTimeoutMs + START_SETTLE_GRACE_MS, 45 s by default; on
        // expiry a TimeoutException ends the attempt.
        val (state, status) = withTimeoutOrNull(currentConnectionTimeoutMs + START_SETTLE_GRACE_MS) {
            kotlinx.coroutines.flow.combine(vpnState, _lastKnownStatus) { state, status -> state to status }.first { (state, status) ->
                if (status != Status.Stopped) serviceRan = true
                // Settles when this attempt is superseded or cancelled, when a service that ran
                // reports Stopped, or when the state reaches Connected, Error, Disconnected or a
                // Reconnecting that is not a switch; a switching Reconnecting counts as still in
                // flight, like Connecting.
                generation != connectionGeneration || connectionCancelled || serviceRan && status == Status.Stopped ||
                    state is VpnState.Connected || state is VpnState.Error || state is VpnState.Disconnected ||
                    state is VpnState.Reconnecting && !state.isSwitching
            }
        } ?: throw java.util.concurrent.TimeoutException("VPN service did not settle in ${currentConnectionTimeoutMs / 1000}s")
        // Example: Started, then Stopped while still Connecting: the wait below gives up to 2 s
        // (STOP_REASON_GRACE_MS) for another state, and only if none comes is the generic stop
        // error thrown.
        if (status == Status.Stopped && generation == connectionGeneration && !connectionCancelled && state.isConnectInFlight()) {
            // A service alert or the log handler may still be publishing why it stopped.
            withTimeoutOrNull(STOP_REASON_GRACE_MS) { vpnState.first { !it.isConnectInFlight() } }
            // Checked again after the grace wait, because a newer connect or a cancel may have
            // arrived during it.
            if (generation == connectionGeneration && !connectionCancelled && _vpnState.value.isConnectInFlight()) {
                throw IllegalStateException("VPN service stopped while connecting")
            }
        }
    }

    /**
     * A switching Reconnecting counts as in flight because switchServer publishes it in place of
     * Connecting.
     */
    private fun VpnState.isConnectInFlight() = this is VpnState.Connecting || this is VpnState.Reconnecting && isSwitching

    /**
     * The visible progress changes only while the state is Connecting; during a switch the
     * Reconnecting state stays as it is, though the logger and state machine still get the step.
     */
    private fun progress(server: Server, step: ConnectionStep, message: String) {
        trackStateMachine(VpnEvent.ConnectProgressUpdated(step, message = message))
        connectionLogger.debug(step, message)
        val state = _vpnState.value
        if (state is VpnState.Connecting) {
            _vpnState.value = VpnState.Connecting(state.progress.copy(step = step, server = server, message = message))
        }
    }

    /**
     * A transient error pivots to a paused reconnect and returns before intent or state is
     * touched; any other error clears intent when it is not retryable, sends the state machine
     * fail-closed and ends the session log.
     */
    private suspend fun onConnectStartFailed(server: Server, e: Throwable) {
        if (e is kotlinx.coroutines.CancellationException || connectionCancelled) return
        val error = VpnError.fromException(e)
        SentryLogcatAdapter.e(TAG, "connect failed: ${error.code}: ${error.technicalMessage}")
        connectionLogger.error(null, error)
        if (pivotToPausedRecoveryIfTransient(server, error, "connect_start_failed")) return
        applyIntentForTerminalError(error, error.code)
        dispatchVpnEvent(VpnEvent.ErrorPathFailclosed("connect_start_failed", error, server), "connect", "connect/start_failed")
        connectionLogger.endSession(error)
    }

    /** Connects and waits up to [timeoutMs] for Connected; fails on Error, Disconnected or timeout. */
    suspend fun connectAndAwaitResult(server: Server, timeoutMs: Long): Result<Unit> {
        setCurrentServer(server)
        // A failed connect returns at once; a successful one means only that the start was issued,
        // so the state is awaited next.
        connect(server).onFailure { return Result.failure(it) }
        val end = withTimeoutOrNull(timeoutMs) {
            // Waits for the first terminal state; Connecting and Reconnecting keep it waiting
            // until timeoutMs passes.
            vpnState.first { it is VpnState.Connected || it is VpnState.Error || it is VpnState.Disconnected }
        }
        return when (end) {
            is VpnState.Connected -> Result.success(Unit)
            is VpnState.Error -> Result.failure(IllegalStateException(end.message))
            null -> Result.failure(java.util.concurrent.TimeoutException("connect timed out after ${timeoutMs}ms"))
            else -> Result.failure(IllegalStateException("disconnected while connecting"))
        }
    }

    /** The user turned the VPN off: stop the service and settle on Disconnected. */
    suspend fun disconnect() {
        Log.i(TAG, "disconnect requested")
        userOffLatch = true
        connectionCancelled = true
        stopRequested.set(true)
        Settings.vpnIntendedOn = false
        Settings.startedByUser = false
        val deviceId = runCatching { deviceIdentity.getDeviceId() }.getOrNull()
        // trackStateMachine rather than dispatchVpnEvent, so the effects of Disconnect are not
        // run; the steps below do that work here.
        trackStateMachine(VpnEvent.Disconnect, "disconnect")
        cancelConnectionJobs()
        // Releases anything waiting on this attempt's discovery with FAILED; has no effect if the
        // signal already completed.
        discoverySignal.complete(DiscoveryResult.FAILED)
        stopTokenKeepAlive()
        networkRecovery.cleanup()
        if (_vpnState.value !is VpnState.Disconnected) _vpnState.value = VpnState.Disconnecting
        // Skipped when the last known status is Stopped; otherwise waits up to 5 s and goes on
        // even if Stopped never arrives.
        stopServiceAndWait("VpnConnectionManager.disconnect")
        clearReconnectCredentials()
        lastDisconnectTimestamp = System.currentTimeMillis()
        connectionTime = 0L
        logMessageHandler.resetBackendTracking()
        connectionLogger.info(null, "Disconnected by user")
        connectionLogger.endSession(null)
        _vpnState.value = VpnState.Disconnected
        trackStateMachine(VpnEvent.ServiceStopped(userOff = true), "disconnect")
        _connectionEvents.tryEmit(ConnectionEvent.Disconnected)
        // The soft-disconnect notice is sent in the background only when the device id could be
        // read.
        if (deviceId != null) scope.launch { SoftDisconnectNotifier(this@VpnConnectionManager, deviceId).invoke() }
    }

    /** Waits until the state is Disconnected, up to [timeoutMs]; returns whether it got there. */
    suspend fun awaitDisconnect(timeoutMs: Long): Boolean =
        withTimeoutOrNull(timeoutMs) { vpnState.first { it is VpnState.Disconnected } } != null

    /** Hard stop from any state, run through the teardown ladder; intent is left as it is. */
    suspend fun forceDisconnect() {
        connectionCancelled = true
        // Tagged with the current generation, so it is never stale; whether the machine accepts it
        // decides which effects run before the teardown below.
        dispatchVpnEvent(VpnEvent.ForceDisconnect, "forceDisconnect", "user/force_disconnect")
        // The failure log reports the value lastStep holds, which starts as start.
        val lastStep = AtomicReference("start")
        runCatching { forceDisconnectTeardown(lastStep) }
            .onFailure { SentryLogcatAdapter.w(TAG, "forceDisconnect teardown failed at ${lastStep.get()}: ${it.message}") }
        // Waits at most 3 s; Disconnected is published afterwards whether or not the service
        // stopped, and intent in Settings is left as it was.
        waitForServiceStop(3_000L)
        _vpnState.value = VpnState.Disconnected
    }

    /** The user switched off while the session was stuck: clear intent, then force the stop. */
    suspend fun forceDisconnectUserOff() {
        // Intent and the latch are cleared before forceDisconnect, so restart paths that check
        // vpnIntendedOn and userOffLatch do not reconnect during the teardown.
        userOffLatch = true
        Settings.vpnIntendedOn = false
        Settings.startedByUser = false
        forceDisconnect()
        connectionLogger.endSession(null)
    }

    fun forceDisconnectFromPreparingStuck() {
        scope.launch { forceDisconnectUserOff() }
    }

    /** A connect hung before the tunnel came up: give up on it and return to Disconnected. */
    fun abortStuckPreparingConnect(reason: String) {
        Log.w(TAG, "abortStuckPreparingConnect: $reason")
        connectJob?.cancel()
        connectJob = null
        clearUserConnectPreparing()
        // The job is cancelled in any case, but the state is reset only when it is still
        // Connecting.
        if (_vpnState.value is VpnState.Connecting) resetToIdle()
    }

    /** Drops every job and returns the state to Disconnected without touching intent. */
    fun resetToIdle() {
        cancelConnectionJobs()
        // forceState skips the transition table, so no effects run; the jobs were cancelled by
        // hand just before.
        stateMachine.forceState(InternalConnectionState.Idle)
        // ProofCleared is dispatched against the forced Idle state.
        clearDataPlaneProof("reset_to_idle")
        _vpnState.value = VpnState.Disconnected
    }

    /** Switches to [newServer]: stops the running tunnel and connects to the new one. */
    suspend fun switchServer(newServer: Server): Result<Unit> {
        val current = _vpnState.value
        // connectedAt carries the original connect time into the switching Reconnecting state; it
        // is 0 when switching from any other state.
        val connectedAt = (current as? VpnState.Connected)?.connectedAt ?: (current as? VpnState.Reconnecting)?.connectedAt ?: 0L
        switchInProgress = true
        isGeoSwitch = true
        try {
            trackStateMachine(VpnEvent.SwitchServer(newServer), "switch")
            _currentServer.value = newServer
            _vpnState.value = VpnState.Reconnecting(server = newServer, reason = "Switching server", connectedAt = connectedAt, isSwitching = true)
            // Makes the running attempt fail its next check(); connect clears the flag again for
            // the new server.
            connectionCancelled = true
            connectJob?.cancel()
            // The service is stopped and awaited only when it is not already Stopped; after 5 s
            // the switch goes on regardless.
            if (lastKnownStatus != Status.Stopped) {
                serviceStoppedSignal = CompletableDeferred()
                BoxService.stop(caller = "VpnConnectionManager.switchServer")
                waitForServiceStop(5_000L)
            }
            clearSwitchServerCredentials()
            // Returns the new server's connect Result; connect has already awaited its start when
            // the finally lowers switchInProgress and isGeoSwitch.
            return connect(newServer)
        } finally {
            switchInProgress = false
            isGeoSwitch = false
        }
    }

    /** Server picked in the list: switch when a session is up, otherwise only remember it. */
    fun requestSwitchServer(server: Server) {
        val state = _vpnState.value
        // && binds tighter than ||, so this means Disconnected, or Error with intent off; an Error
        // while intent is still on goes on to a switch.
        if (state is VpnState.Disconnected || state is VpnState.Error && !Settings.vpnIntendedOn) {
            _currentServer.value = server
            return
        }
        scope.launch { switchServer(server) }
    }

    /** A switch failed: reconnect to the current server or settle on the error. */
    fun recoverAfterSwitchFailure(reason: String) {
        switchInProgress = false
        // With no known server, resetToIdle runs and its Unit is returned; otherwise the tunnel
        // restarts keeping intent.
        val server = getCurrentOrStateServer() ?: return resetToIdle()
        scheduleTunnelRestartPreservingIntent(server, reason)
    }

    /** Gateway mode changed in Settings: store it and reconnect when a session is up. */
    fun applyGatewayMode(enabled: Boolean) {
        secureStorage.setUseGateway(enabled)
        val server = _currentServer.value ?: return
        // Connecting and idle states only store the setting and are not restarted.
        if (_vpnState.value is VpnState.Connected || _vpnState.value is VpnState.Reconnecting) {
            scheduleTunnelRestartPreservingIntent(server, "gateway_mode_changed")
        }
    }

    /**
     * Example: Connecting entered at t=0 counts as stuck from t=20.001 s, since
     * STUCK_TRANSITION_MS is 20 000 and the comparison is strict; Connected or Reconnecting states
     * never count.
     */
    fun isStuckInTransition(): Boolean {
        val state = _vpnState.value
        val age = System.currentTimeMillis() - stateEnteredAtMs
        return (state is VpnState.Connecting || state is VpnState.Disconnecting) && age > STUCK_TRANSITION_MS
    }

    fun isReadyForUserConnect(): Boolean =
        connectJob?.isActive != true && !switchInProgress && _vpnState.value.let { it is VpnState.Disconnected || it is VpnState.Error }

    fun isTunInterfaceActive(): Boolean = tunOwnershipSupervisor.snapshot("vcm/is_tun_active").hasRuntimeHandle

    fun isKernelFootprintLive(): Boolean = tunOwnershipSupervisor.snapshot("vcm/kernel_footprint").hasKernelVpnResidual

    /**
     * A kernel VPN footprint with no runtime handle while the service reports Stopped means
     * residue that no running service holds.
     */
    fun isResidualTunDeadControl(): Boolean {
        val snap = tunOwnershipSupervisor.snapshot("vcm/residual_dead_control")
        return snap.hasKernelVpnResidual && !snap.hasRuntimeHandle && lastKnownStatus == Status.Stopped
    }

    fun isKernelReconnectGateActive(): Boolean = kernelReconnectHoldReason != null

    internal fun isKernelReconnectBlocked(): Boolean = isKernelReconnectGateActive()

    internal fun isKernelQuiescenceActive(): Boolean = connectGateBackgroundPurgeJob?.isActive == true

    /**
     * A prefix match, so force_disconnect_preserve also bypasses quiescence.
     */
    internal fun shouldBypassQuiescenceForPurge(reason: String): Boolean = reason.startsWith("force_disconnect")

    /** Purges a residual TUN left by a dead session; returns whether the kernel is clean. */
    suspend fun purgeResidualTunBlocking(reason: String): Boolean =
        purgeCoordinator.purgeWithEscalation(reason, networkCleanup = { defaultTeardownNetworkCleanup() }).clean

    fun dismissFootprintWithoutOwnerAdvisory() {
        _footprintWithoutOwnerAdvisory.value = false
    }

    /**
     * The when has no else branch, so a new VpnState subtype will not compile here until it is
     * mapped.
     */
    internal fun backgroundRecoverySnapshot(nowMs: Long): BackgroundRecoverySnapshot {
        val kind = when (_vpnState.value) {
            is VpnState.Disconnected -> PostKillRecoveryPolicy.StateKind.DISCONNECTED
            is VpnState.Error -> PostKillRecoveryPolicy.StateKind.ERROR
            is VpnState.Connected -> PostKillRecoveryPolicy.StateKind.CONNECTED
            is VpnState.Connecting -> PostKillRecoveryPolicy.StateKind.CONNECTING
            is VpnState.Reconnecting -> PostKillRecoveryPolicy.StateKind.RECONNECTING
            is VpnState.Disconnecting -> PostKillRecoveryPolicy.StateKind.DISCONNECTING
        }
        // Age is nowMs from the caller minus stateEnteredAtMs, which moves only on a change of
        // state class.
        return BackgroundRecoverySnapshot(kind, isTunInterfaceActive(), nowMs - stateEnteredAtMs, switchInProgress)
    }

    /** Clears a stuck mid-state so the worker can connect from Disconnected. */
    suspend fun healStuckSessionForBackgroundRecovery(reason: String) {
        Log.w(TAG, "healStuckSessionForBackgroundRecovery: $reason")
        // connectionCancelled stays true after the reset; the next connect clears it.
        connectionCancelled = true
        cancelConnectionJobs()
        stopServiceAndWait("heal/$reason")
        resetToIdle()
    }

    fun onDnsPathDegraded(source: String) {
        connectionLogger.warning(null, "DNS path degraded", source)
        // Probes only while Connected; runDataPlaneProbe just logs its outcome and nothing here
        // acts on it.
        if (_vpnState.value is VpnState.Connected) scope.launch { runDataPlaneProbe("dns_degraded/$source") }
    }

    fun onExternalRevokeObserved() {
        // Only flags change; no service stop or state change happens here, and startedByUser is
        // left as it was.
        Settings.vpnIntendedOn = false
        userOffLatch = true
        connectionCancelled = true
    }

    fun logExternalTermination(message: String) {
        connectionLogger.error(null, message, null, "EXTERNAL_REVOKE")
        connectionLogger.endSession(VpnError.VpnServiceError(message))
    }

    // ── Reports from watchdogs and ingress ─────────────────────────────────

    fun reportConnectingOrphanTunStuck(reason: String) = e2eInjectsOrDirect {
        // Samples isKernelFootprintLive at report time; the dispatch result is dropped by
        // e2eInjectsOrDirect.
        dispatchVpnEvent(VpnEvent.ConnectingOrphanTunStuck(reason, isKernelFootprintLive()), reason, "report/orphan_tun_stuck")
    }
    fun reportConnectSessionCeilingExpired(reason: String) = e2eInjects.reportConnectSessionCeilingExpired(reason)
    fun reportDataPlaneLost(reason: String, userMessage: String = "") = e2eInjects.reportDataPlaneLost(reason, userMessage)
    fun reportForceDisconnectFromIngress(reason: String) = e2eInjects.reportForceDisconnectFromIngress(reason)
    fun reportTransitionWatchdogExpired(reason: String) = e2eInjects.reportTransitionWatchdogExpired(reason)
    fun reportKernelResidual(reason: String) = e2eInjects.reportKernelResidual(reason)

    private inline fun e2eInjectsOrDirect(block: () -> Boolean) {
        block()
    }

    // Debug-build fault injection, reached from MainActivity's e2e extras.
    fun e2eInjectNoNetworkAutoReconnect(reason: String) = e2eInjects.injectNoNetworkAutoReconnect(reason)
    fun e2eInjectFastReconnect(reason: String) = e2eInjects.injectFastReconnect(reason)
    fun e2eInjectRuntimeReconnectRestart(reason: String) = e2eInjects.injectRuntimeReconnectRestart(reason)
    fun e2eInjectRuntimeDataPlaneHeal(reason: String) = e2eInjects.injectRuntimeDataPlaneHeal(reason)
    fun e2eInjectRuntimeDataPlaneTimeoutStorm(reason: String) {
        repeat(3) { handleRuntimeDataPlaneTimeout("e2e runtime data plane timeout: $reason") }
    }
    fun e2eInjectLibboxStuckMidRestart(reason: String) {
        // The silence flag stays set until runtimeHost.clearE2eLibboxStuckSilence lowers it.
        e2eForceLibboxStuckSilence = true
        e2eInjects.injectScheduleTunnelRestartPreservingIntent(reason)
    }
    fun e2eInjectActiveRecoveryUnpause(reason: String) = e2eInjects.injectActiveRecoveryUnpause(reason)
    fun e2eInjectScheduleTunnelRestartPreservingIntent(reason: String) = e2eInjects.injectScheduleTunnelRestartPreservingIntent(reason)
    fun e2eInjectFailoverStarted(reason: String) = e2eInjects.injectFailoverStarted(reason)
    fun e2eInjectHandoverWifiAfterCellularDegrade(reason: String) = e2eInjects.injectHandoverWifiAfterCellularDegrade(reason)
    fun e2eInjectDiscoveryFailedErrorPath(reason: String) = e2eInjects.injectDiscoveryFailedErrorPath(reason)
    fun e2eInjectSingBoxFatalDiscoveryLine(reason: String) = e2eInjects.injectSingBoxFatalDiscoveryLine(reason)
    fun e2eInjectSingBoxH1r2bAggregateFatalDiscoveryLine(reason: String) = e2eInjects.injectSingBoxH1r2bAggregateFatalDiscoveryLine(reason)
    suspend fun e2eInjectTokenKeepAliveRefresh(reason: String): Boolean = tokenKeepAlive.e2eForceRefresh(reason)
    fun e2eInjectAuthFailedRecovery(reason: String) = e2eInjects.injectAuthFailedRecovery(reason)
    suspend fun e2eInjectLaw4PausedHold(reason: String) = e2eInjects.injectLaw4PausedHold(reason)
    suspend fun e2eInjectDnsPathDegraded(reason: String) = e2eInjects.injectDnsPathDegraded(reason)
    suspend fun e2eInjectMagAPrimeUnexpectedServiceStopped(reason: String) = e2eInjects.injectMagAPrimeUnexpectedServiceStopped(reason)
    suspend fun e2eInjectMagAPrimeExternalRevokeServiceStopped(reason: String) = e2eInjects.injectMagAPrimeExternalRevokeServiceStopped(reason)
    suspend fun e2eInjectFcBg06NetBlocked(reason: String) = e2eInjects.injectFcBg06NetBlocked(reason)
    suspend fun e2eInjectFcBg05ProtocolGrace(reason: String) = e2eInjects.injectFcBg05ProtocolGrace(reason)
    fun e2eInjectForceDisconnectPreserve(reason: String) = e2eInjects.injectForceDisconnectPreserve(reason)

    // ── Members the extension files and the log handler use ────────────────

    fun isNetworkAvailable(): Boolean = networkRecovery.isNetworkAvailable

    /**
     * A property and a function both named isNetworkAvailable would compile to the same JVM
     * method; JvmName renames this getter to isNetworkAvailableNow.
     */
    val isNetworkAvailable: Boolean
        @JvmName("isNetworkAvailableNow") get() = networkRecovery.isNetworkAvailable

    /**
     * The chosen server comes first, then the server carried by the current VpnState; null when
     * neither has one.
     */
    internal fun getCurrentOrStateServer(): Server? = _currentServer.value ?: _vpnState.value.currentServer

    internal fun preserveConnectedAtOrNow(): Long = VpnStateTransitions.preserveConnectedAt(_vpnState.value, connectionTime)

    /**
     * Case-insensitive substring match: a tag with both words maps to VLESS because that branch is
     * checked first, and other tags pass through unchanged.
     */
    internal fun humanizeOutbound(tag: String): String = when {
        tag.contains("vless", ignoreCase = true) -> "VLESS"
        tag.contains("hysteria", ignoreCase = true) -> "Hysteria2"
        else -> tag
    }

    /**
     * Any failure to read capabilities counts as none; Wi-Fi is checked before cellular, so a
     * network with both transports reports wifi.
     */
    internal fun currentNetworkClassForBreadcrumb(): String {
        val caps = runCatching { connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) }.getOrNull()
        return when {
            caps == null -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
    }

    internal fun applyServiceLifecycleVpnState(next: VpnState, source: String) = applyState(next, "service_lifecycle/$source")
    internal fun applyNetworkRecoveryVpnState(next: VpnState, detail: String) = applyState(next, "network_recovery/$detail")
    internal fun applyReconnectEscalationVpnState(next: VpnState, detail: String) = applyState(next, "reconnect_escalation/$detail")
    internal fun applyGeoServerMutationVpnState(next: VpnState, detail: String) = applyState(next, "geo/$detail")

    /**
     * Unlike runSideEffect's EmitVpnState, this path records a breadcrumb of the previous and next
     * state before writing.
     */
    private fun applyState(next: VpnState, detail: String) {
        VpnStateTransitions.addStateTransitionBreadcrumb(_vpnState.value, next, detail)
        _vpnState.value = next
    }

    private fun resetDiscoveryTracking() {
        discoverySignal.complete(DiscoveryResult.FAILED)
        discoverySignal = CompletableDeferred()
        discoverySucceeded = false
        discoveryFailed = false
        discoveryPhaseStarted = false
        discoveryFailureReason = null
        discoveryKeyRefreshAttempted = false
        dataExchangeConfirmed = false
        // Example: attemptServerFailover raises failoverAttempts to 1 and sets
        // failoverRestartPending; the restart's connect keeps 1 and lowers the flag, so a later
        // plain connect resets the count to 0.
        if (!failoverRestartPending) failoverAttempts = 0
        failoverRestartPending = false
        reconnectLoopDetector.reset()
    }

    private fun cancelConnectionJobs() {
        listOf(connectJob, failoverJob, gracePeriodJob, reconnectPhaseJob, reconnectTimeoutJob, singboxReconnectWatchdog, adeBudgetJob)
            .forEach { it?.cancel() }
        connectJob = null; failoverJob = null; gracePeriodJob = null; reconnectPhaseJob = null
        reconnectTimeoutJob = null; singboxReconnectWatchdog = null; adeBudgetJob = null
    }

    /** Stops the service, when it runs, and waits up to [timeoutMs] for it to report Stopped. */
    private suspend fun stopServiceAndWait(caller: String, timeoutMs: Long = 5_000L) {
        if (lastKnownStatus != Status.Stopped) {
            BoxService.stop(caller = caller)
            waitForServiceStop(timeoutMs)
        }
    }

    /** Waits for the service to report Stopped, up to [timeoutMs]; returns whether it did. */
    internal suspend fun waitForServiceStop(timeoutMs: Long): Boolean =
        withTimeoutOrNull(timeoutMs) { awaitStoppedStatus() } != null

    internal suspend fun awaitDataExchangeConfirmation() = waitForDataExchangeConfirmed()

    // Engine command clients: logs feed the log handler, the others keep the engine's
    // status and groups streams open while a session runs.
    internal fun startLogClient() {
        // The previous client is stopped first, so a single log client is connected at a time; the
        // new handler carries the incremented generation.
        stopLogClient()
        val generation = ++activeLogClientGeneration
        logClientConnected = false
        logClient = CommandClient(scope, CommandClient.ConnectionType.Log, LogCommandHandler(generation, this)).also { it.connect() }
    }

    internal fun stopLogClient() {
        logClient?.disconnect()
        logClient = null
        logClientConnected = false
    }

    internal fun handleLogClientDisconnected(clientGeneration: Long) {
        if (clientGeneration != activeLogClientGeneration) return
        logClientConnected = false
        Log.d(TAG, "[NET] LogClient disconnected gen=$clientGeneration")
    }

    internal fun startStatusClient() {
        stopStatusClient()
        // An empty Handler: the status stream is opened but nothing here handles its messages, and
        // the groups client below works the same way.
        statusClient = CommandClient(scope, CommandClient.ConnectionType.Status, object : CommandClient.Handler {}).also { it.connect() }
    }

    internal fun stopStatusClient() {
        statusClient?.disconnect()
        statusClient = null
    }

    internal fun startGroupsClient() {
        stopGroupsClient()
        groupsClient = CommandClient(scope, CommandClient.ConnectionType.Groups, object : CommandClient.Handler {}).also { it.connect() }
    }

    internal fun stopGroupsClient() {
        groupsClient?.disconnect()
        groupsClient = null
    }

    // ── Errors reported by the engine log ──────────────────────────────────

    /** Stops the service and shows [error]; intent follows the error's kind. */
    internal suspend fun stopServiceAndNotify(error: VpnError, code: String) {
        SentryLogcatAdapter.e(TAG, "stopServiceAndNotify: $code ${error.technicalMessage}")
        connectionCancelled = true
        // stoppedBy is set before cancelConnectionJobs below, so the connect whose job is
        // cancelled here finds it and fails with this error.
        stoppedBy = error
        discoveryFailed = true
        discoverySignal.complete(DiscoveryResult.FAILED)
        cancelConnectionJobs()
        stopTokenKeepAlive()
        connectionLogger.error(null, error)
        // Intent is settled before the stop, so the service-stop handling already sees
        // vpnIntendedOn off for errors that cannot be retried.
        applyIntentForTerminalError(error, code)
        stopServiceAndWait("stopServiceAndNotify/$code")
        dispatchVpnEvent(VpnEvent.ErrorPathFailclosed(code, error, _currentServer.value), code, "stop_service_and_notify")
        // The fail-closed effects may already have emitted an Error; this writes one only when
        // they did not.
        if (_vpnState.value !is VpnState.Error) _vpnState.value = VpnState.Error(error = error, server = _currentServer.value)
        connectionLogger.endSession(error)
        // emit suspends while the 32-slot buffer is full and a collector lags, unlike tryEmit in
        // connect.
        _connectionEvents.emit(ConnectionEvent.Error(error.userMessage))
    }

    private fun launchStop(error: VpnError, code: String) {
        // The first error of an attempt wins; a later device-limit or quota line is dropped until
        // connect resets stopRequested.
        if (stopRequested.compareAndSet(false, true)) scope.launch { stopServiceAndNotify(error, code) }
    }

    internal fun handleDeviceLimitError(msg: String) = launchStop(VpnError.DeviceLimitExceeded(), "DEVICE_LIMIT")
    internal fun handleDeviceBlockedError(msg: String) = launchStop(VpnError.DeviceBlocked(), "DEVICE_BLOCKED")
    internal fun handleSubscriptionExpiredError(msg: String) = launchStop(VpnError.SubscriptionExpired(), "SUBSCRIPTION_EXPIRED")
    internal fun handleQuotaExceededError(msg: String) = launchStop(VpnError.QuotaExceeded(), "QUOTA_EXCEEDED")
    /**
     * Account-suspended is the one handler that keeps the engine's message, cut to 200 characters.
     */
    internal fun handleAccountSuspendedError(msg: String) = launchStop(VpnError.AccountSuspended(msg.take(200)), "ACCOUNT_SUSPENDED")
    internal fun handleTimestampError(msg: String) = launchStop(VpnError.TimestampError(), "TIMESTAMP_ERROR")
    internal fun handleSessionKickedError(msg: String) {
        // Same one-shot guard as launchStop; isPaid is read from the stored user before the launch
        // and is false when no user is stored.
        if (!stopRequested.compareAndSet(false, true)) return
        val isPaid = secureStorage.user.value?.isPaid ?: false
        scope.launch { handleSessionKicked(msg, isPaid) }
    }
    internal suspend fun handleHmacSessionKicked(msg: String, isPaid: Boolean) = handleSessionKicked(msg, isPaid)

    /** Auth rejected by the backend: refresh once and reconnect, else stop with the error. */
    internal fun handleAuthFailedError(msg: String) {
        // Skipped while a recovery runs or after the attempt was cancelled; the launched coroutine
        // hands off to recoverFromAuthFailure.
        if (authFailRecoveryInFlight || connectionCancelled) return
        val isPaid = secureStorage.user.value?.isPaid ?: false
        scope.launch { recoverFromAuthFailure(msg, isPaid) }
    }

    internal suspend fun handleRefreshRecoveryFailure(logTag: String, error: Throwable, failureError: VpnError) {
        SentryLogcatAdapter.w(TAG, "[$logTag] refresh recovery failed: ${error.message}")
        stopServiceAndNotify(failureError, logTag)
    }

    internal fun attemptDiscoveryKeyRefreshAndReconnect(reason: String, msg: String) {
        // The flag is raised and the generation captured before the launch, so the refresh carries
        // the attempt that saw the failure; resetDiscoveryTracking lowers the flag on the next
        // connect.
        discoveryKeyRefreshAttempted = true
        Log.i(TAG, "[REFRESH:$reason] ${msg.take(80)}")
        val generation = connectionGeneration
        scope.launch { DiscoveryKeyRefresh(reason, this@VpnConnectionManager, generation).run() }
    }

    internal fun checkDiscoveryCircuitBreaker(): Boolean = discoveryCircuitBreaker.shouldDropFailure()

    internal fun handleRuntimeDataPlaneTimeout(msg: String) = runtimeDataPlane.handleRuntimeDataPlaneTimeout(msg)

    internal fun onTunForwarderBindDenied(msg: String) {
        // Only records and logs the denial; nothing here stops the tunnel.
        tunForwarderBindFailed = true
        connectionLogger.warning(null, "TUN forwarder bind denied", msg.take(120))
    }

    /** A cancelled attempt's engine still reports CONNECTED: stop that engine. */
    internal fun handleCancelledConnectedDivergence(msg: String) {
        // Acts only when intent is off and the service is not known to be Stopped; with intent on,
        // a CONNECTED report is left to the normal path.
        if (Settings.vpnIntendedOn || lastKnownStatus == Status.Stopped) return
        Log.w(TAG, "cancelled engine reports CONNECTED — stopping it: ${msg.take(80)}")
        BoxService.stop(caller = "cancelled_connected_divergence")
    }

    internal fun recordConnectAndCheckLoop(): Boolean = reconnectLoopDetector.recordConnectAndCheckLoop()
    internal fun markDisconnectForLoopTracker() = reconnectLoopDetector.markDisconnect()
    internal fun resetReconnectLoopTracker() = reconnectLoopDetector.reset()

    internal suspend fun connectionUnstableFailover(error: VpnError.ConnectionUnstable) = failoverAfterReconnectLoop(error)

    /** After a failure, tries the next server of the same country; returns whether it reconnected. */
    internal suspend fun attemptServerFailover(errorCode: String, cause: VpnError, pausedRecoveryLogCode: String): Boolean {
        // With MAX_FAILOVER_ATTEMPTS 2, the first two failures each restart (count 1, then 2); the
        // third returns false and the caller falls back to its own error handling.
        if (failoverAttempts >= MAX_FAILOVER_ATTEMPTS || !Settings.vpnIntendedOn || userOffLatch) return false
        val server = _currentServer.value ?: return false
        failoverAttempts++
        connectionLogger.warning(null, "Trying another server ($failoverAttempts/$MAX_FAILOVER_ATTEMPTS)", "$errorCode: ${cause.code}")
        trackStateMachine(VpnEvent.FailoverStarted(failoverAttempts, MAX_FAILOVER_ATTEMPTS, errorCode, connectionGeneration))
        // Set before the restart so that resetDiscoveryTracking in the restart's connect keeps the
        // count; the restart lowers it when intent is gone by the time the stop finishes.
        failoverRestartPending = true
        scheduleTunnelRestartPreservingIntent(server, "failover/$pausedRecoveryLogCode")
        return true
    }

    /** Stops the engine and connects [server] again without clearing the user's intent. */
    internal fun scheduleTunnelRestartPreservingIntent(server: Server, reason: String) {
        Log.i(TAG, "scheduleTunnelRestartPreservingIntent: ${server.name} reason=$reason")
        scope.launch {
            // internalReconnectInProgress covers only the stop and is lowered before connect runs.
            internalReconnectInProgress = true
            internalReconnectArmedAtMs = System.currentTimeMillis()
            try {
                stopServiceAndWait("restart/$reason")
            } finally {
                internalReconnectInProgress = false
            }
            // Intent is read after the stop, so turning the VPN off during the stop prevents the
            // reconnect, and a pending failover mark is cleared so it does not leak into a later
            // connect.
            if (Settings.vpnIntendedOn && !userOffLatch) connect(server) else failoverRestartPending = false
        }
    }

    /** A transient failure while intent is on becomes a paused reconnect; returns whether it did. */
    internal suspend fun pivotToPausedRecoveryIfTransient(server: Server?, vpnError: VpnError?, reason: String): Boolean {
        // Retryable or dropout-recoverable errors pass this first check; the later checks then
        // narrow it, so a retryable error that is not dropout-recoverable still returns false.
        if (vpnError == null || !vpnError.isDropoutRecoverable && vpnError.canRetry.not()) return false
        // isIntentClearingError is !canRetry, so an error that is dropout-recoverable but not
        // retryable is refused here.
        if (!Settings.vpnIntendedOn || userOffLatch || isIntentClearingError(vpnError)) return false
        if (!vpnError.isDropoutRecoverable) return false
        Log.i(TAG, "pivotToPausedRecoveryIfTransient: $reason (${vpnError.code})")
        // noNetwork is the inverse of current availability when the pause is entered.
        publishPausedReconnectStateAfterTeardown(server, !isNetworkAvailable(), false, VpnPauseReason.TRANSIENT_CONNECT, reason)
        return true
    }

    /** Errors that end the user's intent (account, device, subscription). */
    internal fun isIntentClearingError(error: VpnError): Boolean = !error.canRetry

    internal fun applyIntentForTerminalError(error: VpnError, code: String) {
        if (isIntentClearingError(error)) {
            Log.i(TAG, "applyIntentForTerminalError: $code clears intent")
            Settings.vpnIntendedOn = false
            Settings.startedByUser = false
        }
    }

    internal fun clearSpuriousConnectionCancelledForSystemAbort(reason: String) {
        // Lowers connectionCancelled only while intent is on and the latch is off, that is, for
        // cancellations that did not come from the user.
        if (Settings.vpnIntendedOn && !userOffLatch && connectionCancelled) {
            Log.d(TAG, "clear spurious connectionCancelled: $reason")
            connectionCancelled = false
        }
    }

    /** Stops the engine and shows a paused reconnect that resumes once the network allows it. */
    internal suspend fun publishPausedReconnectStateAfterTeardown(
        server: Server?,
        noNetwork: Boolean,
        skipProactiveHeal: Boolean = false,
        pauseReason: VpnPauseReason = VpnPauseReason.UNKNOWN,
        reasonTag: String = "",
    ) {
        Log.i(TAG, "publishPausedReconnectStateAfterTeardown: $reasonTag noNetwork=$noNetwork")
        // The connect and recovery jobs are cancelled before anything is published.
        cancelConnectionJobs()
        if (!skipProactiveHeal) proactivelyHealKernelResidualIfPresent("paused/$reasonTag")
        // The paused state is published while the service still runs, and its notification shows
        // it before the stop is asked (the collector's text may come too late); the engine then
        // stops without changing the state (internal reconnect).
        val connectedAt = (_vpnState.value as? VpnState.Reconnecting)?.connectedAt ?: connectionTime
        dispatchVpnEvent(
            VpnEvent.PausedReconnectEntered(reasonTag, noNetwork, connectionGeneration, server, connectedAt, pauseReason),
            reasonTag, "paused_after_teardown",
        )
        // Fallback for when PausedReconnectEntered did not leave a Reconnecting state behind.
        if (_vpnState.value !is VpnState.Reconnecting) {
            _vpnState.value = VpnState.Reconnecting(server = server, reason = reasonTag, isPaused = true,
                connectedAt = connectedAt, noNetwork = noNetwork, pauseReason = pauseReason)
        }
        BoxService.updateNotificationText(context.getString(pro.dradedex.app.R.string.notification_paused))
        internalReconnectInProgress = true
        try {
            stopServiceAndWait("paused/$reasonTag")
        } finally {
            internalReconnectInProgress = false
        }
        // After the stop, the auto-reconnect callback and a stale re-arm watchdog of
        // PAUSE_STALE_REARM_MS (300 000 ms, five minutes) are armed to bring the tunnel back.
        networkRecovery.registerAutoReconnectCallback()
        pausedStaleSinceMs = System.currentTimeMillis()
        schedulePauseStaleRearmWatchdog(pauseReason, noNetwork)
    }

    internal suspend fun projectPausedRecoveryWhileIntentOn(reason: String, fallbackReason: VpnPauseReason, transitionToPersisted: Boolean) =
        publishPausedReconnectStateAfterTeardown(getCurrentOrStateServer(), !isNetworkAvailable(), false, fallbackReason, reason)

    internal fun dismissAutoReconnectSafetyNet(reason: String) {
        Log.d(TAG, "dismissAutoReconnectSafetyNet: $reason")
        networkRecovery.unregisterAutoReconnectCallback()
        pauseStaleRearmJob?.cancel()
        pauseStaleRearmJob = null
    }

    internal fun schedulePauseStaleRearmWatchdog(pauseReason: VpnPauseReason, noNetwork: Boolean) {
        pauseStaleRearmJob?.cancel()
        pauseStaleRearmJob = scope.launch { PauseStaleRearmWatchdog(PAUSE_STALE_REARM_MS, this@VpnConnectionManager).run() }
    }

    internal fun cancelPauseStaleRearmWatchdog(reason: String) {
        pauseStaleRearmJob?.cancel()
        pauseStaleRearmJob = null
    }

    internal fun rearmPausedDurableRecoveryAfterWallSkip(reason: String) {
        Log.d(TAG, "rearmPausedDurableRecoveryAfterWallSkip: $reason")
        networkRecovery.registerAutoReconnectCallback()
    }

    internal suspend fun runSilentPausedRecoveryRearm(reason: String) {
        Log.i(TAG, "runSilentPausedRecoveryRearm: $reason")
        // Acts only while intent is on and the latch is off; no state is published here.
        if (Settings.vpnIntendedOn && !userOffLatch) onAutoReconnectNetworkAvailable()
    }

    internal fun startNetworkRecoveryMode() {
        networkRecovery.startRecoveryMode()
    }

    internal suspend fun networkRecoveryAfterDiscovery() {
        initialNetworkRecoveryStopInProgress = true
        publishPausedReconnectStateAfterTeardown(_currentServer.value, true, false, VpnPauseReason.TRANSIENT_CONNECT, "initial_discovery_network_failure")
    }

    internal suspend fun networkRecoveryTimeout() =
        publishPausedReconnectStateAfterTeardown(_currentServer.value, !isNetworkAvailable(), false, VpnPauseReason.UNKNOWN, "network_recovery_timeout")

    /**
     * Discovery waiters fail at once; NetworkBlocked is then tried as a transient pause, and only
     * when the pivot refuses does the attempt stop with NET_BLOCKED.
     */
    internal fun handleInitialConnectBlockedOnValidatedNetwork(generation: Long, msg: String) {
        val error = VpnError.NetworkBlocked(_currentServer.value?.host ?: "", msg.take(200))
        discoveryFailed = true
        discoverySignal.complete(DiscoveryResult.FAILED)
        scope.launch {
            if (!pivotToPausedRecoveryIfTransient(_currentServer.value, error, "initial_connect_blocked")) {
                stopServiceAndNotify(error, "NET_BLOCKED")
            }
        }
    }

    /**
     * Waits FATAL_SIBLING_HOLD_MS (5 s); the fatal path runs only if the same attempt is still
     * current, discovery never succeeded and nothing cancelled it.
     */
    internal fun armFatalDiscoverySiblingHold(generation: Long) {
        scope.launch {
            delay(FATAL_SIBLING_HOLD_MS)
            if (generation == connectionGeneration && !discoverySucceeded && !connectionCancelled) handleFatalDiscoveryFailure(generation)
        }
    }

    /** Discovery failed after Started: stop the engine of [generation] before the error shows. */
    internal suspend fun handleDiscoveryFailure(generation: Long) {
        if (generation != connectionGeneration) return
        // Raised around the stop and lowered afterwards, so later checks of this attempt do not
        // treat it as cancelled.
        connectionCancelled = true
        stopServiceAndWait("discovery_failure")
        connectionCancelled = false
    }

    /** Discovery failed or timed out while an earlier CONNECTED was seen: keep the tunnel. */
    internal suspend fun rescueStartedTunnelAfterDiscoveryProblem(generation: Long, reason: String, isTimeout: Boolean): Boolean {
        // Rescues only when a CONNECTED was already seen for this attempt; the state machine is
        // fed without running effects.
        if (!discoverySucceeded || generation != connectionGeneration) return false
        Log.i(TAG, "rescue started tunnel after $reason")
        trackStateMachine(VpnEvent.DiscoveryRescuedConnected(System.currentTimeMillis(), reason))
        return true
    }

    /**
     * Any error, and a missing user, yields null. A limit of 0 or less counts as no limit: 3
     * devices with limit 2 gives DeviceLimitExceeded(3, 2), while limit 0 gives null.
     */
    internal suspend fun checkDeviceLimitFromApi(): VpnError? = runCatching {
        val user = secureStorage.user.value ?: return null
        val dashboard = fetchDashboard(user.id)
        val devices = dashboard.devices
        if (devices != null && devices.size > (user.devicesLimit.takeIf { it > 0 } ?: Int.MAX_VALUE)) {
            VpnError.DeviceLimitExceeded(devices.size, user.devicesLimit)
        } else null
    }.getOrNull()

    internal suspend fun verifyReattachedTunnel(): DiscoveryResult = waitForDiscoveryResult(currentConnectionTimeoutMs)

    internal suspend fun stopAfterReattachVerifyUserOff() = stopServiceAfterStartedUserOff()
    internal suspend fun stopAfterReattachProbeUserOff() = stopServiceAfterStartedUserOff()

    /**
     * Publishes Disconnected even if Stopped did not arrive within 5 s.
     */
    internal suspend fun stopServiceAfterStartedUserOff() {
        BoxService.stop(caller = "started_user_off")
        waitForServiceStop(5_000L)
        _vpnState.value = VpnState.Disconnected
    }

    internal suspend fun publishReattachedConnected() {
        startTokenKeepAlive()
        networkRecovery.registerPermanentCallback()
    }

    internal suspend fun connectedSafetyCheck() {
        registerRecoveryIfConnected()
        connectionLogger.endSession(null)
    }

    /**
     * The url test through the proxy group comes first and the direct probe only when it fails;
     * results are dropped when a newer attempt started or the attempt was cancelled during the
     * test.
     */
    internal fun launchPostConnectDataPlaneProbe(generation: Long, geoSwitch: Boolean, server: Server?) {
        scope.launch {
            val reprobed = forceUrlTestReprobe("proxy")
            if (generation != connectionGeneration || connectionCancelled) return@launch
            // A successful reprobe has already recorded a proof labelled urltest:proxy inside
            // forceUrlTestReprobe; this records a second one with the post_connect label.
            if (reprobed) recordUrlTestProof("urltest:post_connect")
            else if (!runDataPlaneProbe("post_connect")) connectionLogger.warning(null, "Data plane probe failed after connect")
        }
    }

    /**
     * Both clocks go into the event: wall time, and elapsedRealtime, which keeps counting through
     * deep sleep and ignores wall-clock changes.
     */
    private fun recordUrlTestProof(label: String) {
        val state = _vpnState.value
        dispatchVpnEvent(
            VpnEvent.ProofObserved(
                ProofSource.URLTEST, System.currentTimeMillis(), android.os.SystemClock.elapsedRealtime(), label,
                true, Settings.vpnIntendedOn, connectionCancelled, state is VpnState.Connected,
            ),
            label, "proof/urltest",
        )
    }

    /**
     * ProofCleared goes through the state machine; _dataPlaneProof changes only if its effects
     * project a new stamp.
     */
    internal fun clearDataPlaneProof(reason: String) {
        val cause = ProofClearCause.fromReasonLabel(reason)
        dispatchVpnEvent(
            VpnEvent.ProofCleared(System.currentTimeMillis(), reason, cause, Settings.vpnIntendedOn, connectionCancelled, _vpnState.value is VpnState.Connected),
            reason, "proof/clear",
        )
    }

    /**
     * The package-level function of the same name is called fully qualified; an unqualified call
     * would resolve to this member.
     */
    internal suspend fun forceUrlTestReprobe(groupTag: String): Boolean {
        val ok = pro.dradedex.app.service.forceUrlTestReprobe(groupTag)
        if (ok) recordUrlTestProof("urltest:$groupTag")
        return ok
    }

    /** Probes the tunnel's data plane; returns whether it answered. */
    internal suspend fun runDataPlaneProbe(reason: String): Boolean {
        // An exception from the probe and a non-Success result both count as failure.
        val ok = runCatching { dataPlaneProbe.run() }.getOrNull() is DataPlaneProbe.Result.Success
        Log.d(TAG, "data plane probe ($reason): ok=$ok")
        return ok
    }

    /**
     * Re-arming cancels the earlier wait; after 5 s, only a Connected session whose probe fails is
     * restarted.
     */
    internal fun armDeferredDozeWakeDataPlaneRecoveryInternal(reason: String) {
        dozeWakeRecoveryJob?.cancel()
        dozeWakeRecoveryJob = scope.launch {
            delay(DOZE_WAKE_RECOVERY_DELAY_MS)
            if (_vpnState.value is VpnState.Connected && !runDataPlaneProbe("doze_wake/$reason")) {
                getCurrentOrStateServer()?.let { scheduleTunnelRestartPreservingIntent(it, "doze_wake/$reason") }
            }
        }
    }

    internal fun cancelDeferredDozeWakeDataPlaneRecovery(reason: String) {
        dozeWakeRecoveryJob?.cancel()
        dozeWakeRecoveryJob = null
    }

    internal fun holdFailClosedVerifyingSession(reason: String) {
        connectionLogger.warning(null, "Verifying connection", reason)
    }

    internal suspend fun reconnectDebounceRecovery() {
        networkRecovery.exitRecovery(true)
        _connectionEvents.emit(ConnectionEvent.Connected)
    }

    /**
     * Runs inside gracePeriodJob; cancelling that job during the 3 s delay skips checkGracePeriod.
     */
    internal suspend fun gracePeriodExpiry() {
        delay(GRACE_PERIOD_MS)
        checkGracePeriod()
    }

    internal fun startReconnectPhaseEscalation(startTimeMs: Long) {
        reconnectPhaseJob?.cancel()
        reconnectPhaseJob = scope.launch { runReconnectPhaseEscalation(startTimeMs) }
    }

    internal fun startTokenKeepAlive() = tokenKeepAlive.start()
    internal fun stopTokenKeepAlive() = tokenKeepAlive.stop()

    internal suspend fun refreshClientConfigAndMaybeReconnect(trigger: String, bypassThrottle: Boolean) {
        Log.d(TAG, "refreshClientConfigAndMaybeReconnect: $trigger")
        // Errors from the credential refresh are swallowed and no reconnect is started here.
        runCatching { authServiceProvider.refreshCredentials() }
    }

    internal fun clearConnectSessionCeilingTracking() {
        connectSessionCeilingStartedAtMs = 0L
        // Resets the ceiling start and releases anything awaiting bindCompletable.
        bindCompletable?.complete(Unit)
    }

    // ── Watchdogs armed by the state collectors ────────────────────────────

    internal fun startConnectedHealthWatchdog() {
        // Every 20 s while Connected: a url test, then a probe, and the proof is cleared only when
        // both fail; the loop ends at the first tick that finds another state.
        connectedHealthJob?.cancel()
        connectedHealthJob = scope.launch {
            while (true) {
                delay(CONNECTED_HEALTH_INTERVAL_MS)
                if (_vpnState.value !is VpnState.Connected) break
                if (!forceUrlTestReprobe("proxy") && !runDataPlaneProbe("connected_health")) {
                    clearDataPlaneProof("connected_health_probe_fail")
                }
            }
        }
    }

    internal fun cancelConnectedHealthWatchdog() {
        connectedHealthJob?.cancel()
        connectedHealthJob = null
    }

    internal fun startConnectingHardDeadlineWatchdog() {
        connectingHardDeadlineJob?.cancel()
        // The generation is captured when armed, so a watchdog from an older attempt does nothing
        // when it fires.
        val generation = connectionGeneration
        connectingHardDeadlineJob = scope.launch {
            delay(CONNECTING_HARD_DEADLINE_MS)
            if (generation == connectionGeneration && _vpnState.value is VpnState.Connecting) {
                // After 60 s still Connecting, the ceiling event goes first; only if the state is
                // still Connecting after it is ConnectionTimeout raised, with 60 000 / 1000 = 60
                // seconds.
                dispatchVpnEvent(VpnEvent.ConnectSessionCeilingExpired(_currentServer.value), "hard_deadline", "watchdog/connecting_hard_deadline", generation)
                if (_vpnState.value is VpnState.Connecting) {
                    stopServiceAndNotify(VpnError.ConnectionTimeout((CONNECTING_HARD_DEADLINE_MS / 1000).toInt()), "CONNECT_TIMEOUT")
                }
            }
        }
    }

    internal fun cancelConnectingHardDeadlineWatchdog() {
        connectingHardDeadlineJob?.cancel()
        connectingHardDeadlineJob = null
    }

    internal fun startTransitionWatchdog(label: String) {
        // Arming is a no-op while a watchdog is live, so repeated Disconnecting emissions do not
        // push the deadline back.
        if (transitionWatchdogJob?.isActive == true) return
        transitionWatchdogJob = scope.launch {
            delay(TRANSITION_WATCHDOG_MS)
            if (_vpnState.value is VpnState.Disconnecting) {
                dispatchVpnEvent(VpnEvent.TransitionWatchdogExpired("watchdog/$label"), label, "watchdog/transition")
                // Forces Disconnected after 10 s if the watchdog event left the state at
                // Disconnecting.
                if (_vpnState.value is VpnState.Disconnecting) _vpnState.value = VpnState.Disconnected
            }
        }
    }

    internal fun cancelTransitionWatchdog() {
        transitionWatchdogJob?.cancel()
        transitionWatchdogJob = null
    }

    internal fun startLibboxStuckWatchdog() {
        // A single check, not a loop, and arming is a no-op while one is pending.
        if (libboxStuckWatchdogJob?.isActive == true) return
        libboxStuckWatchdogJob = scope.launch {
            delay(LIBBOX_STUCK_MS)
            val silentFor = System.currentTimeMillis() - lastSingboxLogAt
            // Measured from the last log, not from arming: armed at t=10 s with the last log at
            // t=0, the check at t=55 s sees 55 s of silence and restarts; a log at t=20 s leaves
            // 35 s and no restart.
            if (lastSingboxLogAt > 0L && silentFor > LIBBOX_STUCK_MS) {
                getCurrentOrStateServer()?.let { scheduleTunnelRestartPreservingIntent(it, "libbox_stuck") }
            }
        }
    }

    internal fun cancelLibboxStuckWatchdog() {
        libboxStuckWatchdogJob?.cancel()
        libboxStuckWatchdogJob = null
    }

    // ── Kernel residue and purges ──────────────────────────────────────────

    internal suspend fun purgeConnectFailureKernelResidualFast(reason: String, wedgedGeneration: Long? = null): PurgeCoordinator.PurgeResult =
        purgeCoordinator.purgeOrphanOemBounded(reason, { defaultTeardownNetworkCleanup() }, wedgedGeneration)

    internal suspend fun purgeConnectGateBackgroundBounded(reason: String): Boolean {
        val pre = tunOwnershipSupervisor.snapshot("connect_gate/$reason")
        // The snapshot taken before the purge also sets its wall budget through
        // resolveConnectGateBgWallMs.
        return purgeCoordinator.runBoundedKernelPurge(reason, pre, PurgeCoordinator.resolveConnectGateBgWallMs(pre), 3, boundedPurgeHost).clean
    }

    internal suspend fun purgeSustainedDisconnectKernelFootprint(reason: String) {
        if (tunOwnershipSupervisor.snapshot("sustained/$reason").hasKernelVpnResidual) purgeCoordinator.purgeOrphanOemBounded(reason, { defaultTeardownNetworkCleanup() })
    }

    internal suspend fun proactivelyHealKernelResidualIfPresent(reason: String) {
        if (tunOwnershipSupervisor.snapshot("heal/$reason").hasKernelVpnResidual) purgeConnectFailureKernelResidualFast(reason)
    }

    /** After a start failure with a residual, hold reconnects until the kernel is clean. */
    internal suspend fun abortConnectOnKernelResidualGate(
        reason: String,
        purgeResult: PurgeCoordinator.PurgeResult?,
        server: Server,
        reconnectEvent: String,
        allowRecoveryMetaEmit: Boolean,
        presampled: Boolean,
    ): Boolean {
        // A clean purge lets the caller go on; any other result, including null, sets the hold,
        // launches the background purge and returns true.
        if (purgeResult?.clean == true) return false
        kernelReconnectHoldReason = reason
        connectGateBackgroundPurgeJob = scope.launch { connectGateBackgroundPurge(reason) }
        return true
    }

    internal fun releaseKernelReconnectHold(clean: Boolean, reason: String) {
        Log.d(TAG, "releaseKernelReconnectHold clean=$clean reason=$reason")
        // The hold is cleared whether the purge was clean or not.
        kernelReconnectHoldReason = null
    }

    /**
     * Jobs stop and the TUN is force-closed before the service stop is awaited for up to 3 s;
     * credentials are cleared only when intent is not preserved.
     */
    internal suspend fun executeHardTeardownLadder(reason: String, preserveIntent: Boolean) {
        connectionCancelled = true
        cancelConnectionJobs()
        stopTokenKeepAlive()
        BoxService.forceCloseTun("hard_teardown/$reason")
        stopServiceAndWait("hard_teardown/$reason", 3_000L)
        if (!preserveIntent) clearCredentialsQuietly()
        networkRecovery.cleanup()
    }

    internal suspend fun defaultTeardownNetworkCleanup() {
        networkRecovery.cleanup()
    }

    internal suspend fun noteBoundedPurgeOutcome(reason: String, result: PurgeCoordinator.PurgeResult) {
        if (result.clean) {
            stickyKernelPurgeFailCount = 0
            stickyKernelPurgeFailGen = null
        } else {
            recordStickyKernelPurgeFailure(reason, tunOwnershipSupervisor.snapshot("bounded_outcome/$reason"))
        }
    }

    internal fun recordStickyKernelPurgeFailure(reason: String, snapshot: TunOwnershipSnapshot) {
        // Example: two failures on generation G count 1 then 2 and raise the advisory; a failure
        // on a new generation H restarts at 1, and a clean purge zeroes both.
        if (stickyKernelPurgeFailGen == snapshot.generation) stickyKernelPurgeFailCount++ else {
            stickyKernelPurgeFailGen = snapshot.generation
            stickyKernelPurgeFailCount = 1
        }
        if (stickyKernelPurgeFailCount >= 2) _footprintWithoutOwnerAdvisory.value = true
    }

    internal fun armOrphanEscalateDeadline(reason: String) {
        // Example: armed, then orphanEscalateAfterStop called 2 s later sleeps about 3 s; one
        // called after the deadline, or with the deadline still 0, checks at once.
        orphanEscalateDeadlineMs = System.currentTimeMillis() + ORPHAN_ESCALATE_MS
    }

    internal suspend fun orphanEscalateAfterStop() {
        val wait = orphanEscalateDeadlineMs - System.currentTimeMillis()
        if (wait > 0) delay(wait)
        if (tunOwnershipSupervisor.snapshot("orphan_escalate").hasKernelVpnResidual) purgeConnectFailureKernelResidualFast("orphan_escalate")
    }

    internal suspend fun runHandoverWifiAfterCellularDegrade(network: Network, interfaceName: String, currentState: VpnState) {
        Log.i(TAG, "handover to $interfaceName")
        // Each handover takes a new number from handoverProbeGeneration and passes it to
        // handoverPostProbe.
        handoverPostProbe(handoverProbeGeneration.incrementAndGet())
    }

    // ── Hosts for the coordinators ─────────────────────────────────────────

    private val recoveryListener = object : NetworkRecoveryManager.Listener {
        override fun onNetworkRecovered(network: Network) {
            scope.launch { emitNetworkRecovered() }
        }
        override fun onAutoReconnectNetworkAvailable(network: Network) {
            scope.launch { onAutoReconnectNetworkAvailable() }
        }
        override fun onRecoveryTimeout() {
            scope.launch { networkRecoveryTimeout() }
        }
        override fun onNetworkLostWhileConnected() {
            // Dispatched synchronously on the listener's thread under transitionLock, unlike the
            // launched callbacks above.
            dispatchVpnEvent(VpnEvent.NetworkLost, "network_lost", "network/lost")
        }
        override fun onNetworkAvailableWhileConnected(network: Network) {
            dispatchVpnEvent(VpnEvent.NetworkRestored(networkRecovery.getInterfaceName(network)), "network_restored", "network/restored")
        }
        override fun onRecoveryNotNeeded() {
            scope.launch { _connectionEvents.emit(ConnectionEvent.Connected) }
        }
        override fun onTransportChanged(network: Network) {
            // Triggers a probe only while Connected; the probe result is only logged.
            if (_vpnState.value is VpnState.Connected) scope.launch { runDataPlaneProbe("transport_changed") }
        }
    }

    /**
     * Lets RuntimeDataPlaneTimeoutCoordinator read the manager's flags and call back in; each
     * getter returns the live value at call time, not a snapshot.
     */
    private val runtimeHost = object : RuntimeDataPlaneTimeoutCoordinator.Host {
        override fun vpnState(): VpnState = _vpnState.value
        override fun connectionCancelled(): Boolean = connectionCancelled
        override fun stopRequested(): AtomicBoolean = stopRequested
        override fun switchInProgress(): Boolean = switchInProgress
        override fun internalReconnectInProgress(): Boolean = internalReconnectInProgress
        override fun isGeoSwitch(): Boolean = isGeoSwitch
        override fun preserveConnectedAtOrNow(): Long = this@VpnConnectionManager.preserveConnectedAtOrNow()
        override fun connectionGeneration(): Long = connectionGeneration
        override fun currentServerOrNull(): Server? = _currentServer.value
        override fun getCurrentOrStateServer(): Server? = this@VpnConnectionManager.getCurrentOrStateServer()
        override fun currentSelectedOutbound(): String? = currentSelectedOutbound
        override fun dualProtocolEnabledOrFalse(): Boolean = runCatching { profileBridge.dualProtocolEnabled() }.getOrDefault(false)
        override fun hasValidatedPhysicalNetwork(): Boolean = networkRecovery.hasValidatedPhysicalNetwork()
        override fun isNetworkAvailable(): Boolean = this@VpnConnectionManager.isNetworkAvailable()
        override fun userOffLatch(): Boolean = userOffLatch
        override fun dispatchVpnEvent(event: VpnEvent, context: String, source: String, generation: Long): Boolean =
            this@VpnConnectionManager.dispatchVpnEvent(event, context, source, generation)
        override fun applyReconnectEscalation(next: VpnState, detail: String) = applyReconnectEscalationVpnState(next, detail)
        override suspend fun runDataPlaneProbe(reason: String): Boolean = this@VpnConnectionManager.runDataPlaneProbe(reason)
        override fun clearDataPlaneProof(reason: String) = this@VpnConnectionManager.clearDataPlaneProof(reason)
        override fun dataPlaneProof(): DataPlaneProof = _dataPlaneProof.value
        override suspend fun forceUrlTestReprobe(groupTag: String): Boolean = this@VpnConnectionManager.forceUrlTestReprobe(groupTag)
        override suspend fun publishPausedReconnectStateAfterTeardown(
            server: Server, noNetwork: Boolean, skipProactiveHeal: Boolean, pauseReason: VpnPauseReason, reasonTag: String,
        ) = this@VpnConnectionManager.publishPausedReconnectStateAfterTeardown(server, noNetwork, skipProactiveHeal, pauseReason, reasonTag)
        override fun scheduleTunnelRestartPreservingIntent(server: Server, reason: String) =
            this@VpnConnectionManager.scheduleTunnelRestartPreservingIntent(server, reason)
        override fun startNetworkRecoveryMode() = this@VpnConnectionManager.startNetworkRecoveryMode()
        override suspend fun emitConnectionEvent(event: ConnectionEvent) = _connectionEvents.emit(event)
        override suspend fun waitForServiceStop(timeout: Long): Boolean = this@VpnConnectionManager.waitForServiceStop(timeout)
        override fun clearSpuriousConnectionCancelledForSystemAbort(reason: String) =
            this@VpnConnectionManager.clearSpuriousConnectionCancelledForSystemAbort(reason)
        // runBlocking adapts the host's blocking signature to the suspend pivot, so the calling
        // thread is blocked through the pause teardown, including a service stop wait of up to 5
        // s.
        override fun pivotToPausedRecoveryIfTransient(server: Server, vpnError: VpnError?, reason: String): Boolean =
            runBlocking { this@VpnConnectionManager.pivotToPausedRecoveryIfTransient(server, vpnError, reason) }
        override fun clearE2eLibboxStuckSilence() { e2eForceLibboxStuckSilence = false }
        override fun trackStateMachine(event: VpnEvent, context: String) = this@VpnConnectionManager.trackStateMachine(event, context)
        override fun failFastIfMainThread(operation: String) = checkNotMainThread(operation)
    }

    private val e2eHost = object : E2eControlPlaneInjects.Host {
        override fun failFastIfMainThread(operation: String) = checkNotMainThread(operation)
        override fun dispatchVpnEvent(event: VpnEvent, context: String, source: String, generation: Long): Boolean =
            this@VpnConnectionManager.dispatchVpnEvent(event, context, source, generation)
        override fun connectionGeneration(): Long = connectionGeneration
        override fun connectionTimeMs(): Long = connectionTime
        override fun vpnState(): VpnState = _vpnState.value
        override fun vpnIntendedOn(): Boolean = Settings.vpnIntendedOn
        override fun stopRequested(): Boolean = stopRequested.get()
        override fun connectionCancelled(): Boolean = connectionCancelled
        override fun currentServerOrNull(): Server? = _currentServer.value
        override fun connectionLoggerInfo(message: String) = connectionLogger.info(null, message)
        override fun preserveConnectedAtOrNowMs(): Long = preserveConnectedAtOrNow()
        override fun maxFailoverAttempts(): Int = MAX_FAILOVER_ATTEMPTS
        override fun activeNetworkForHandover(): Pair<Network, String>? {
            val network = networkRecovery.getActiveNetwork() ?: return null
            return network to (networkRecovery.getInterfaceName(network) ?: "unknown")
        }
        override fun setPendingHandoverNetwork(network: Network) = Unit
        override fun applyReconnectEscalation(next: VpnState, detail: String) = applyReconnectEscalationVpnState(next, detail)
        override fun dualProtocolEnabledOrFalse(): Boolean = runCatching { profileBridge.dualProtocolEnabled() }.getOrDefault(false)
        override fun currentSelectedOutboundOrNull(): String? = currentSelectedOutbound
        override fun appendSingBoxLogLineForTest(line: String) = logMessageHandler.appendLogs(listOf(line))
        override fun scheduleTunnelRestartPreservingIntent(server: Server, reason: String) =
            this@VpnConnectionManager.scheduleTunnelRestartPreservingIntent(server, reason)
        override fun cancelVpnReconnectWorker() = pro.dradedex.app.bg.VpnReconnectWorker.cancel(context)
        override fun userOffLatch(): Boolean = userOffLatch
        // The flag is set synchronously, before the launched recovery runs.
        override fun armServiceDestroyedRecovery(reason: String) {
            serviceDestroyedRecoveryArmed.set(true)
            scope.launch { this@VpnConnectionManager.armServiceDestroyedRecovery(reason) }
        }
        override fun onDnsPathDegraded(source: String) = this@VpnConnectionManager.onDnsPathDegraded(source)
        override suspend fun enterPausedReconnectAfterTransientFailure(
            server: Server?, vpnError: VpnError, reason: String, deferAutoReconnect: Boolean,
        ): Boolean = pivotToPausedRecoveryIfTransient(server, vpnError, reason)
        override suspend fun ensureKernelReleasedForPausedRecovery(reason: String): Boolean =
            purgeConnectFailureKernelResidualFast(reason).clean
        override suspend fun forceUrlTestReprobe(groupTag: String): Boolean = this@VpnConnectionManager.forceUrlTestReprobe(groupTag)
        override fun forceDisconnectPreserve() { scope.launch { executeHardTeardownLadder("force_disconnect_preserve", true) } }
        override fun onExternalRevokeObserved() = this@VpnConnectionManager.onExternalRevokeObserved()
        // Only userOffLatch is disarmed; vpnIntendedOn stays as onExternalRevokeObserved left it.
        override fun clearExternalRevokeObserved(reason: String) { userOffLatch = false }
        override fun handleAuthFailedError(detail: String) = this@VpnConnectionManager.handleAuthFailedError(detail)
    }

    /**
     * On the main thread this logs a warning and returns; it throws nothing.
     */
    private fun checkNotMainThread(operation: String) {
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            SentryLogcatAdapter.w(TAG, "$operation called on the main thread")
        }
    }

    /**
     * Durations are milliseconds; MAX_FAILOVER_ATTEMPTS is a count.
     */
    companion object {
        private const val TAG = "DradeDex.VpnConnMgr"
        private const val DEFAULT_CONNECTION_TIMEOUT_MS = 30_000L
        private const val START_SETTLE_GRACE_MS = 15_000L
        private const val STOP_REASON_GRACE_MS = 2_000L
        private const val MAX_FAILOVER_ATTEMPTS = 2
        private const val GRACE_PERIOD_MS = 3_000L
        private const val STUCK_TRANSITION_MS = 20_000L
        private const val FATAL_SIBLING_HOLD_MS = 5_000L
        private const val DOZE_WAKE_RECOVERY_DELAY_MS = 5_000L
        private const val CONNECTED_HEALTH_INTERVAL_MS = 20_000L
        private const val CONNECTING_HARD_DEADLINE_MS = 60_000L
        private const val TRANSITION_WATCHDOG_MS = 10_000L
        private const val LIBBOX_STUCK_MS = 45_000L
        private const val ORPHAN_ESCALATE_MS = 5_000L
        private const val PAUSE_STALE_REARM_MS = 300_000L
    }
}

/** The teardown step the quiescence heal runs before its purge. */
internal fun quiescenceHealStep(manager: VpnConnectionManager): suspend () -> Unit = { manager.kernelQuiescenceHealTeardown() }
