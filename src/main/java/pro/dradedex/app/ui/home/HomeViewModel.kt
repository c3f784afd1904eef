/*
 * Backs the home screen: it exposes the VPN manager's flows alongside locally held selection,
 * user, subscription, dashboard, error and loading flows, and turns taps into connect, disconnect,
 * switch or force-reset work on the manager. The init block starts long-running loops: a
 * one-minute token check, a five-minute stats refresh, a one-second watchdog for stuck connects,
 * and collectors that hand each emission to helper classes built with this view model.
 * toggleConnection is the central decision point, choosing a path from vpnState, TUN liveness and
 * the local flags. Each coroutine it starts goes through assignToggleJob, so later taps and
 * watchdogs can cancel it or judge its age. A failed user or subscription refresh feeds a DNS
 * failure streak that can trigger an emergency reset once enough guards pass.
 */
package pro.dradedex.app.ui.home

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.nekohasekai.sfa.database.Settings
import io.sentry.android.core.SentryLogcatAdapter
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import pro.dradedex.app.api.ForegroundApiGate
import pro.dradedex.app.data.local.SecureStorage
import pro.dradedex.app.domain.model.ConnectionLog
import pro.dradedex.app.domain.model.ConnectionLogEntry
import pro.dradedex.app.domain.model.Dashboard
import pro.dradedex.app.domain.model.ErrorAction
import pro.dradedex.app.domain.model.Plan
import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.domain.model.Subscription
import pro.dradedex.app.domain.model.TrafficStats
import pro.dradedex.app.domain.model.User
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.domain.repository.AuthRepository
import pro.dradedex.app.domain.repository.DashboardRepository
import pro.dradedex.app.domain.repository.ServerRepository
import pro.dradedex.app.domain.repository.SubscriptionRepository
import pro.dradedex.app.service.VpnConnectionManager
import pro.dradedex.app.util.SentryReporter

/**
 * Home ViewModel. Members grouped by concern:
 * - state mapping:         [mapTrustedConnectionState]
 * - watchdogs:             [watchForStuckFlag], [watchForInactiveButtonRecovery]
 * - user actions:          [toggleConnection], [switchServer], [quickConnect], ...
 * - polling:               [startFastPolling], [refreshUserStats]
 * - data loaders:          [loadServers]
 * - error handling:        [handleErrorAction] dispatch
 */
@HiltViewModel
class HomeViewModel @Inject constructor(
    private val serverRepository: ServerRepository,
    internal val vpnConnectionManager: VpnConnectionManager,
    internal val authRepository: AuthRepository,
    private val subscriptionRepository: SubscriptionRepository,
    private val dashboardRepository: DashboardRepository,
    private val secureStorage: SecureStorage
) : ViewModel() {

    companion object {
        private const val TAG = "DradeDex.HomeVM"
        /**
         * Delay between token checks in startPeriodicTokenCheck. The first check runs immediately
         * and each later one waits this long after the previous check finishes.
         */
        private const val TOKEN_CHECK_INTERVAL_MS = 60_000L

        /** Debounce window for the refresh on [onAppResumed]. */
        private const val RESUME_REFRESH_DEBOUNCE_MS = 5_000L
        private const val RESUME_FAST_POLL_THRESHOLD_MS = 30_000L

        /**
         * Fast polling refreshes every 5 s and gives up once more than 120 s have passed. Because
         * the delay comes first and the timeout check comes before each refresh, a full window
         * does 24 refreshes, at 5 s, 10 s, … 120 s, and stops at the 125 s check.
         */
        private const val FAST_POLLING_INTERVAL_MS = 5_000L
        private const val FAST_POLLING_TIMEOUT_MS = 120_000L

        /** Cooldown against accidental double-tap flip-flop. */
        private const val BUTTON_COOLDOWN_MS = 1_000L
        /** Disconnect taps this soon after starting a connect (no TUN yet) are ignored. */
        private const val CONNECT_CANCEL_GUARD_MS = 1_500L

        /**
         * A toggle job still running this long after it started, while the state is Disconnected
         * or Error, counts as stale. A new tap cancels it instead of being ignored.
         */
        private const val TERMINAL_TOGGLE_JOB_STALE_MS = 8_000L
        /**
         * After toggleConnection forces a disconnect for an Error state with a live TUN, further
         * taps within this window take the normal connect/reset path instead of forcing again.
         */
        private const val TERMINAL_DESYNC_FORCE_REARM_MS = 15_000L
        private const val TRUSTED_STATE_TICK_MS = 1_000L

        /** PREPARING age after which a tap resets the stuck start. */
        private const val PREPARING_RECOVERY_HINT_MS = 6_000L
        /**
         * The watchdog resets a stuck PREPARING phase after 10 s. The recovery-tap hint turns on
         * at 6 s, so between 6 and 10 s the user can reset it by hand.
         */
        private const val PREPARING_AUTO_RESET_MS = 10_000L

        /** CONNECTING with a live TUN is force-reset after this long. */
        private const val CONNECTING_AUTO_RESET_MS = 22_000L

        /** CONNECTING without a TUN is aborted after this long. */
        private const val CONNECTING_NO_TUN_AUTO_RESET_MS = 25_000L

        private const val CANCEL_DISCONNECT_FAILOPEN_MS = 7_000L

        /**
         * Five-minute period of startPeriodicStatsRefresh.
         */
        private const val STATS_REFRESH_INTERVAL_MS = 300_000L

        /**
         * DNS-style failures more than 45 s apart restart the streak. Two failures inside that
         * window reach the threshold, and at most one emergency reset is armed per 60 s.
         */
        private const val DNS_FAILURE_WINDOW_MS = 45_000L
        private const val DNS_EMERGENCY_FAILURE_THRESHOLD = 2
        private const val DNS_EMERGENCY_COOLDOWN_MS = 60_000L

        /**
         * Guards that suppress a DNS emergency: connected for under 30 s, a connected transition
         * under 20 s ago, data-plane proof at most 60 s old. A Reconnecting state only counts as
         * stable after 30 s.
         */
        private const val DNS_EMERGENCY_CONNECTED_GRACE_MS = 30_000L
        private const val DNS_EMERGENCY_RECENT_CONNECT_EVENT_GUARD_MS = 20_000L
        private const val DNS_EMERGENCY_PROOF_FRESH_GUARD_MS = 60_000L
        private const val DNS_EMERGENCY_UNSTABLE_RECONNECT_GRACE_MS = 30_000L
    }

    /** In-flight toggle job. */
    internal var toggleJob: Job? = null

    /**
     * Set by assignToggleJob and zeroed when that same job completes. toggleConnection reads 0 as
     * an unknown start and treats the job as infinitely old.
     */
    @Volatile
    private var toggleJobStartedAtMs = 0L

    /**
     * Time of the last accepted tap. Dropped taps do not update it, so the cooldown is always
     * measured from the last tap that was acted on.
     */
    @Volatile private var lastToggleAtMs = 0L

    internal var lastForcedRefreshOnResumeMs = 0L

    /**
     * True after a disconnect tap and false after a connect tap. While true, the residual-TUN
     * purge path only purges and does not try to reconnect.
     */
    @Volatile private var disconnectArmed = false

    /**
     * Incremented once per auto-reconnecting server switch, and each switch's value is handed to
     * its SwitchServerAction.
     */
    internal var switchGeneration = 0

    /**
     * Start of the current fast-polling window. It is reset only when startFastPolling actually
     * launches a new job.
     */
    private var awaitingUpdateStartMs = 0L

    /**
     * Time of the last armed DNS emergency. It starts at 0, so the first emergency always passes
     * the cooldown check.
     */
    private var lastDnsEmergencyResetAtMs = 0L

    /**
     * Time of the last counted DNS failure, where 0 means no streak is open. Used to decide
     * whether the next failure extends the streak or starts a new one.
     */
    private var lastDnsFailureAtMs = 0L

    /**
     * Number of DNS-style failures within the failure window. It is reset by any successful fetch,
     * by each suppression and by arming.
     */
    private var dnsFailureStreak = 0

    /**
     * Set when a connect tap starts a connection. It is zeroed by the disconnect path, the
     * CONNECTING watchdogs and a DNS emergency. toggleConnection uses it for the connect-cancel
     * guard.
     */
    internal var connectingStartedAtMs = 0L

    /**
     * Time of the last forced disconnect for an Error state with a live TUN, compared against
     * TERMINAL_DESYNC_FORCE_REARM_MS.
     */
    @Volatile private var lastTerminalDesyncForceAtMs = 0L

    /** Set when the PREPARING watchdog first sees a stuck start; cleared on reset. */
    private var preparingStartedAtMs = 0L

    /**
     * Time of the first watchdog tick that saw a stuck CONNECTING, with or without TUN, where 0
     * means not timing. Both CONNECTING branches share it.
     */
    private var connectingWatchdogStartedAtMs = 0L

    /**
     * Handle of the fast-polling loop, so startFastPolling can skip a second start and
     * stopFastPolling can cancel it.
     */
    private var fastPollingJob: Job? = null

    /**
     * Reloads the selection right away, then runs the resume refresh inside ForegroundApiGate's
     * exclusive section tagged "app_resume".
     */
    fun onAppResumed() {
        loadSelectedServer()
        viewModelScope.launch {
            ForegroundApiGate.withExclusiveAccess("app_resume") {
                AppResumeRefresh(this@HomeViewModel).run()
            }
        }
    }

    /** Checks token expiry every minute and refreshes it ahead of time. */
    private fun startPeriodicTokenCheck() {
        // Runs on IO and catches every Exception so a failed check does not end the loop. The
        // delay follows each check, so the first check happens immediately.
        viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                try {
                    checkAndRefreshToken()
                } catch (e: Exception) {
                    SentryLogcatAdapter.e(TAG, "Error in periodic token check: ${e.message}")
                }
                delay(TOKEN_CHECK_INTERVAL_MS)
            }
        }
    }

    /**
     * The minute values use integer division and are for logging only, so 150,000 ms logs as 2
     * min. Whether to refresh is decided by secureStorage.isTokenExpiringSoon(), not by this
     * arithmetic.
     */
    internal suspend fun checkAndRefreshToken() = withContext(Dispatchers.IO) {
        val expiresAt = secureStorage.getTokenExpiresAt()
        val now = System.currentTimeMillis()
        val msUntilExpiry = expiresAt - now
        val minutesUntilExpiry = msUntilExpiry / 1000 / 60

        Log.d(TAG, "Token check: ${minutesUntilExpiry}min until expiry")

        if (secureStorage.isTokenExpiringSoon()) {
            Log.i(TAG, "[RETRY] Token expiring in ${minutesUntilExpiry}min - proactively refreshing...")

            // A failed refresh is only logged. The next attempt comes from the following tick of
            // the periodic check, one minute later.
            authRepository.refreshToken()
                .onSuccess {
                    val newExpiresAt = secureStorage.getTokenExpiresAt()
                    val newValidMin = (newExpiresAt - System.currentTimeMillis()) / 1000 / 60
                    Log.i(TAG, "[OK] Token refreshed proactively (valid for ${newValidMin}min)")
                }
                .onFailure { e ->
                    SentryLogcatAdapter.e(TAG, "[FAIL] Proactive token refresh failed: ${e.message}")
                }
        }
    }

    /** Initial refresh plus observers for the stored user and subscription. */
    private fun loadInitialUserInfo() {
        // Three separate coroutines, so a failure or a never-ending collect in one does not block
        // the others. The user collector is wrapped in try/catch.
        viewModelScope.launch {
            try { refreshUserStats() } catch (e: Exception) { SentryLogcatAdapter.e(TAG, "refreshUserStats failed", e) }
        }
        viewModelScope.launch {
            try {
                authRepository.currentUser.collect { user ->
                    _userInfo.value = user
                    Log.d(TAG, "User info updated from storage: plan=${user?.plan}")
                }
            } catch (e: Exception) { SentryLogcatAdapter.e(TAG, "currentUser collect failed", e) }
        }
        viewModelScope.launch {
            // Null subscriptions are skipped, so a null emission from storage keeps the last known
            // value instead of clearing it.
            subscriptionRepository.subscription.collect { sub ->
                if (sub != null) {
                    Log.d(TAG, "Subscription from DataStore: plan=${sub.plan}, isPremium=${sub.plan.isPremiumTier}, " +
                            "status=${sub.status}")
                    _subscriptionInfo.value = sub
                }
            }
        }
    }

    /**
     * Passed straight through from the manager. The view model keeps no copy of the VPN state.
     */
    val vpnState: StateFlow<VpnState> = vpnConnectionManager.vpnState
    /**
     * Written by TrustedConnectionStateCollector for each emission of the manager's trusted state,
     * and exposed read-only below.
     */
    internal val _trustedConnectionState =
        MutableStateFlow<TrustedConnectionState>(TrustedConnectionState.Disconnected)
    val trustedConnectionState: StateFlow<TrustedConnectionState> = _trustedConnectionState.asStateFlow()

    val connectedBackendAddress: StateFlow<String?> = vpnConnectionManager.connectedBackendAddress

    internal val _selectedServer = MutableStateFlow<Server?>(null)
    val selectedServer: StateFlow<Server?> = _selectedServer.asStateFlow()

    internal val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    internal val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    internal val _userInfo = MutableStateFlow<User?>(null)
    val userInfo: StateFlow<User?> = _userInfo.asStateFlow()

    internal val _subscriptionInfo = MutableStateFlow<Subscription?>(null)
    val subscriptionInfo: StateFlow<Subscription?> = _subscriptionInfo.asStateFlow()

    private val _dashboard = MutableStateFlow<Dashboard?>(null)
    val dashboard: StateFlow<Dashboard?> = _dashboard.asStateFlow()

    val trafficStats: StateFlow<TrafficStats> = vpnConnectionManager.trafficStats
    val connectionLogEntries: StateFlow<List<ConnectionLogEntry>> =
        vpnConnectionManager.connectionLogEntries
    val currentConnectionLog: StateFlow<ConnectionLog?> =
        vpnConnectionManager.currentConnectionLog

    /**
     * Local server cache read by loadSelectedServer, getServerForConnection and
     * updateQuickConnectServers. getServerForConnection replaces it after a forced refresh.
     */
    internal var servers: List<Server> = emptyList()

    private val _connectInProgress = MutableStateFlow(false)

    /** UI-side connect phase; mirrored into the manager's user-connect preparing state. */
    internal var connectInProgressFlag: Boolean
        get() = _connectInProgress.value
        set(value) {
            // The equality check means the manager's begin/clear calls happen once per real
            // transition. Repeated false assignments from finally blocks and watchdogs do not call
            // clearUserConnectPreparing again.
            if (_connectInProgress.value == value) return
            _connectInProgress.value = value
            if (value) {
                vpnConnectionManager.beginUserConnectPreparing()
            } else {
                vpnConnectionManager.clearUserConnectPreparing()
            }
        }

    private val _allowPreparingRecoveryTap = MutableStateFlow(false)
    val allowPreparingRecoveryTap: StateFlow<Boolean> = _allowPreparingRecoveryTap.asStateFlow()

    private val _quickConnectServers = MutableStateFlow<List<Server>>(emptyList())
    val quickConnectServers: StateFlow<List<Server>> = _quickConnectServers.asStateFlow()

    /**
     * Order of startup work. loadServers only launches a coroutine, so the servers list may still
     * be empty when loadSelectedServer runs, in which case it falls back to
     * serverRepository.getServer.
     */
    init {
        startPeriodicTokenCheck()
        startPeriodicStatsRefresh()
        loadServers()
        loadSelectedServer()
        observeConnectionEvents()
        loadInitialUserInfo()

        observeTrustedConnectionState()
        observeFootprintWithoutOwnerAdvisory()
        watchForStuckFlag()
        watchForInactiveButtonRecovery()
        observeAwaitingSubscriptionUpdate()

        // A second collector on vpnState, in addition to watchForStuckFlag. It is given a fresh
        // Ref.ObjectRef holder and the view model.
        viewModelScope.launch {
            vpnConnectionManager.vpnState.collect(VpnStateCollector(Ref.ObjectRef(), this@HomeViewModel))
        }
    }

    /** Tracks the current toggle job and when it started; the start time is cleared once it completes. */
    private fun assignToggleJob(job: Job) {
        // Records the job and its start time. The identity check in the completion handler stops
        // an older job that finishes late from clearing the start time of a newer job.
        toggleJob = job
        toggleJobStartedAtMs = System.currentTimeMillis()
        job.invokeOnCompletion {
            if (toggleJob === job) {
                toggleJobStartedAtMs = 0L
            }
        }
    }

    private fun observeTrustedConnectionState() {
        // A new TrustedConnectionStateCollector is built for each emission and handed the view
        // model.
        viewModelScope.launch {
            vpnConnectionManager.trustedConnectionState.collect { trusted ->
                TrustedConnectionStateCollector(this@HomeViewModel).emit(trusted)
            }
        }
    }

    private fun observeFootprintWithoutOwnerAdvisory() {
        // Each footprint-without-owner advisory emission goes to a newly built
        // FootprintAdvisoryCollector. clearError dismisses the advisory on the manager side.
        viewModelScope.launch {
            vpnConnectionManager.footprintWithoutOwnerAdvisory.collect { advisory ->
                FootprintAdvisoryCollector(this@HomeViewModel).emit(advisory)
            }
        }
    }

    /** Maps the VPN state and the last data-plane proof time to the trusted connection state. */
    private fun mapTrustedConnectionState(
        current: VpnState,
        isPreparing: Boolean,
        proofAtMs: Long,
        nowMs: Long,
    ): TrustedConnectionState =
        TrustedConnectionProofPolicy.mapTrustedConnectionState(current, isPreparing, proofAtMs, nowMs)

    /** Auto-resets stuck PREPARING / CONNECTING+TUN / CONNECTING-no-TUN on escalating timers. */
    private fun watchForInactiveButtonRecovery() {
        // One tick per second on IO. The three stuck conditions cannot hold together: preparing
        // needs Disconnected, and the two connecting cases need Connecting and differ only in TUN
        // liveness. Each timer starts on the first tick that sees its condition, so a reset fires
        // within about one tick after its threshold.
        viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                val now = System.currentTimeMillis()
                val stateValue = vpnConnectionManager.vpnState.value
                val tunActive = vpnConnectionManager.isKernelFootprintLive()
                val isResidualDead = vpnConnectionManager.isResidualTunDeadControl()
                val preparingStuckNoTun = connectInProgressFlag &&
                    stateValue is VpnState.Disconnected
                val connectingStuckWithTun = connectInProgressFlag &&
                    stateValue is VpnState.Connecting &&
                    tunActive
                val connectingStuckNoTun = connectInProgressFlag &&
                    stateValue is VpnState.Connecting &&
                    !tunActive

                // Example: the condition is first seen at t=0, the recovery-tap hint turns on at
                // t=6 s and the auto-reset runs at t=10 s. A single tick without the condition
                // zeroes the timer and the count starts over.
                if (preparingStuckNoTun) {
                    if (preparingStartedAtMs == 0L) preparingStartedAtMs = now
                    val preparingAge = now - preparingStartedAtMs

                    _allowPreparingRecoveryTap.value = preparingAge >= PREPARING_RECOVERY_HINT_MS
                    if (preparingAge >= PREPARING_AUTO_RESET_MS) {
                        SentryLogcatAdapter.e(
                            TAG,
                            "⚠️ PREPARING watchdog auto-reset after ${preparingAge}ms",
                        )
                        // Cancels any in-flight toggle first so its work does not race the reset
                        // below.
                        toggleJob?.cancel()
                        try {
                            withContext(Dispatchers.IO) {
                                // The tunActive value sampled at the top of this tick chooses
                                // between a user-off force disconnect (live TUN) and a plain
                                // resetToIdle.
                                if (tunActive) {
                                    vpnConnectionManager.forceDisconnectUserOff()
                                } else {
                                    vpnConnectionManager.resetToIdle()
                                }
                            }
                        } catch (e: Throwable) {
                            SentryLogcatAdapter.w(
                                TAG,
                                "PREPARING watchdog abort failed: ${e.message}",
                            )
                        }
                        if (tunActive) {
                            _error.value = "Connection got stuck with active VPN interface and was force-reset to restore control. Tap again to reconnect."
                        } else {
                            _error.value = "Connection start was reset after a kernel cleanup delay. Tap again to reconnect."
                        }
                        // Through the setter, this also clears the manager's user-connect
                        // preparing state.
                        connectInProgressFlag = false
                        _allowPreparingRecoveryTap.value = false
                        preparingStartedAtMs = 0L
                    }
                } else {
                    // Any tick that is not stuck in PREPARING clears the timer and hides the
                    // recovery hint.
                    preparingStartedAtMs = 0L
                    _allowPreparingRecoveryTap.value = false
                }

                // Example: CONNECTING with a live TUN first seen at t=0 is force-disconnected at
                // t=22 s. The finally block clears the local connect state whether or not the
                // disconnect throws.
                if (connectingStuckWithTun) {
                    if (connectingWatchdogStartedAtMs == 0L) connectingWatchdogStartedAtMs = now
                    val connecting_age = now - connectingWatchdogStartedAtMs
                    if (connecting_age >= CONNECTING_AUTO_RESET_MS) {
                        SentryLogcatAdapter.e(
                            TAG,
                            "⚠️ CONNECTING+TUN watchdog force-reset after ${connecting_age}ms",
                        )
                        toggleJob?.cancel()
                        try {
                            withContext(Dispatchers.IO) {
                                vpnConnectionManager.forceDisconnectUserOff()
                            }
                        } catch (e: Throwable) {
                            SentryLogcatAdapter.w(TAG, "CONNECTING watchdog forceDisconnect failed: ${e.message}")
                        } finally {
                            connectInProgressFlag = false
                            connectingWatchdogStartedAtMs = 0L
                            connectingStartedAtMs = 0L
                            _error.value = "Connection froze and was reset to restore internet. Tap again to reconnect."
                        }
                    }
                } else if (connectingStuckNoTun) {
                    // Both branches share connectingWatchdogStartedAtMs and only the final else
                    // clears it. So 15 s with TUN followed by 10 s without TUN resets at t=25 s
                    // under this branch's threshold.
                    if (connectingWatchdogStartedAtMs == 0L) connectingWatchdogStartedAtMs = now
                    val connecting_age = now - connectingWatchdogStartedAtMs
                    if (connecting_age >= CONNECTING_NO_TUN_AUTO_RESET_MS) {
                        SentryLogcatAdapter.e(
                            TAG,
                            "⚠️ CONNECTING (no TUN) watchdog abort after ${connecting_age}ms " +
                                "gateActive=${vpnConnectionManager.isKernelReconnectGateActive()}",
                        )
                        toggleJob?.cancel()
                        try {
                            withContext(Dispatchers.IO) {
                                vpnConnectionManager.resetToIdle()
                            }
                        } catch (e: Throwable) {
                            SentryLogcatAdapter.w(TAG, "CONNECTING-no-TUN watchdog abort failed: ${e.message}")
                        }
                        connectInProgressFlag = false
                        connectingWatchdogStartedAtMs = 0L
                        connectingStartedAtMs = 0L
                        _error.value =
                            "Connection froze during cleanup. Tap again to reconnect."
                    }
                } else {
                    // Neither CONNECTING case holds, so the next stuck period starts timing
                    // afresh.
                    connectingWatchdogStartedAtMs = 0L
                }

                delay(1_000L)
            }
        }
    }

    private fun watchForStuckFlag() {
        viewModelScope.launch {
            // A new StuckFlagCollector handles each vpnState value.
            vpnConnectionManager.vpnState.collect { state ->
                StuckFlagCollector(this@HomeViewModel).emit(state)
            }
        }
    }

    /** Refreshes user, dashboard and subscription data every five minutes. */
    private fun startPeriodicStatsRefresh() {
        // Runs on the view model's default dispatcher, and the first refresh is immediate.
        // Exceptions are logged so the five-minute loop keeps going.
        viewModelScope.launch {
            while (isActive) {
                try {
                    refreshUserStats()
                } catch (e: Exception) {
                    SentryLogcatAdapter.e(TAG, "Error in periodic stats refresh: ${e.message}")
                }
                delay(STATS_REFRESH_INTERVAL_MS)
            }
        }
    }


    private fun observeAwaitingSubscriptionUpdate() {
        // Each awaitingUpdate value goes to a new AwaitingSubscriptionCollector.
        viewModelScope.launch {
            subscriptionRepository.awaitingUpdate.collect { awaiting ->
                AwaitingSubscriptionCollector(this@HomeViewModel).emit(awaiting)
            }
        }
    }

    /** No-op if already running; stops on a plan change or after [FAST_POLLING_TIMEOUT_MS]. */
    internal fun startFastPolling() {
        // Returns early while a poller is active, so repeated calls neither restart the timeout
        // window nor stack loops.
        if (fastPollingJob?.isActive == true) return
        awaitingUpdateStartMs = System.currentTimeMillis()
        val currentPlan = _subscriptionInfo.value?.plan
        Log.i(TAG, "[ADAPTIVE] Fast subscription polling started (every ${FAST_POLLING_INTERVAL_MS}ms, timeout ${FAST_POLLING_TIMEOUT_MS}ms, currentPlan=$currentPlan)")
        // The plan is captured once. If it is null at start, a plan change is never detected and
        // only the timeout or stopFastPolling ends the loop.
        val initialPlan = currentPlan
        fastPollingJob = viewModelScope.launch {
            while (isActive) {
                // The delay comes before the refresh, so the first fast refresh happens 5 s after
                // start.
                delay(FAST_POLLING_INTERVAL_MS)
                val elapsed = System.currentTimeMillis() - awaitingUpdateStartMs
                if (elapsed > FAST_POLLING_TIMEOUT_MS) {
                    Log.i(TAG, "[ADAPTIVE] Timeout reached — reverting to normal polling")
                    subscriptionRepository.setAwaitingUpdate(false)
                    break
                }
                try {
                    refreshUserStats()
                    val newPlan = _subscriptionInfo.value?.plan
                    // Stops only on a real change between two known plans. Example: BASIC before
                    // and PREMIUM after clears awaitingUpdate and exits, while null to PREMIUM
                    // keeps polling.
                    if (initialPlan != null && newPlan != null && initialPlan != newPlan) {
                        Log.i(TAG, "[ADAPTIVE] Subscription plan changed ($initialPlan → $newPlan) — stopping fast polling")
                        subscriptionRepository.setAwaitingUpdate(false)
                        break
                    }
                } catch (e: Exception) {
                    SentryLogcatAdapter.e(TAG, "[ADAPTIVE] Error in fast polling: ${e.message}")
                }
            }
        }
    }

    internal fun stopFastPolling() {
        // Only cancels the loop. Unlike the timeout and plan-change exits, it does not call
        // setAwaitingUpdate(false).
        fastPollingJob?.cancel()
        fastPollingJob = null
    }

    internal suspend fun refreshUserStats() {
        // Runs in sequence: the user first, then the dashboard only after a successful user fetch
        // because it needs user.id, then the subscription regardless of how the user fetch went.
        authRepository.fetchUser()
            .onSuccess { user ->
                _userInfo.value = user
                Log.d(TAG, "User info refreshed: plan=${user.plan}, devices=${user.devicesCount}/${user.devicesLimit}")
                // Any successful fetch ends the DNS failure streak.
                clearDnsFailureStreak("fetchUser success")

                dashboardRepository.fetchDashboard(user.id)
                    .onSuccess { dashboardData ->
                        _dashboard.value = dashboardData
                        Log.d(TAG, "Dashboard refreshed: traffic=${dashboardData.traffic.usedGb}/${dashboardData.traffic.limitGb}GB, " +
                                "devices=${dashboardData.connection.activeDevices}/${dashboardData.subscription.deviceLimit}, " +
                                "allowedGeos=${dashboardData.subscription.allowedGeos}")
                        // A new dashboard can change allowedGeos, so the quick-connect list and
                        // the current selection are re-checked against it.
                        updateQuickConnectServers()
                        validateSelectedServerForPlan()
                    }
                    .onFailure { e ->
                        SentryLogcatAdapter.w(TAG, "Dashboard fetch failed (non-critical): ${e.message}")
                    }
            }
            .onFailure { e ->
                val msg = e.message ?: "unknown"
                // A payload missing 'user' keeps the cached user instead of blanking the screen.
                if (msg.contains("Field 'user' is required") && msg.contains("UserResponse")) {
                    // Prefers the in-memory user and otherwise the stored one. If neither exists,
                    // the screen keeps whatever _userInfo already holds, which is null.
                    val cached = _userInfo.value ?: secureStorage.getUser()
                    if (cached != null) {
                        _userInfo.value = cached
                        SentryLogcatAdapter.w(TAG, "fetchUser malformed payload (missing 'user') — reusing cached user id=${cached.id}")
                    } else {
                        SentryLogcatAdapter.w(TAG, "fetchUser malformed payload (missing 'user') and no cached user available")
                    }
                } else {
                    SentryLogcatAdapter.e(TAG, "Failed to refresh user info: $msg")
                    // Only failures other than the malformed-payload case reach the DNS streak
                    // logic.
                    handleDnsOutageFailureIfNeeded(e, "refresh_user")
                }
            }


        subscriptionRepository.fetchSubscription()
            .onSuccess { sub ->
                _subscriptionInfo.value = sub
                Log.d(TAG, "Subscription refreshed: plan=${sub.plan}, status=${sub.status}")
                clearDnsFailureStreak("fetchSubscription success")
            }
            .onFailure { e ->
                SentryLogcatAdapter.e(TAG, "Failed to refresh subscription: ${e.message}")
                handleDnsOutageFailureIfNeeded(e, "refresh_subscription")
            }
    }

    private fun isDnsOutageError(error: Throwable): Boolean {
        // Detects DNS failure by exception type or by a case-insensitive substring of the message.
        // A null message becomes the empty string, so only the type check can match. Example:
        // "EAGAIN (Try again)" lowercases to contain "eagain".
        val msg = error.message?.lowercase().orEmpty()
        return error is UnknownHostException ||
            msg.contains("dns lookup failed") ||
            msg.contains("no address associated") ||
            msg.contains("resnetworkresult failed") ||
            msg.contains("eagain")
    }

    private fun clearDnsFailureStreak(source: String) {
        if (dnsFailureStreak > 0) {
            Log.d(TAG, "[DNS-EMERGENCY] reset failure streak ($dnsFailureStreak) due to $source")
        }
        // Both the count and the timestamp are reset, so the next DNS failure starts a fresh
        // streak at 1.
        dnsFailureStreak = 0
        lastDnsFailureAtMs = 0L
    }
    

    private fun handleDnsOutageFailureIfNeeded(error: Throwable, source: String) {
        // Ignores failures that do not look DNS-related. They neither extend nor reset the streak.
        if (!isDnsOutageError(error)) return

        val now = System.currentTimeMillis()
        // Example: failures at t=0 and t=30 s give streak 1 then 2 and reach the threshold. A
        // second failure at t=50 s is more than 45 s after the first, so the streak restarts at 1.
        if (lastDnsFailureAtMs == 0L || now - lastDnsFailureAtMs > DNS_FAILURE_WINDOW_MS) {
            dnsFailureStreak = 0
        }
        lastDnsFailureAtMs = now
        dnsFailureStreak += 1

        SentryLogcatAdapter.w(
            TAG,
            "[DNS-EMERGENCY] dns failure streak=$dnsFailureStreak source=$source msg=${error.message}",
        )

        if (dnsFailureStreak < DNS_EMERGENCY_FAILURE_THRESHOLD) return
        // The streak is kept when the cooldown blocks, so a later failure after the cooldown can
        // arm at once.
        if (now - lastDnsEmergencyResetAtMs < DNS_EMERGENCY_COOLDOWN_MS) return

        // Offline or an auth recovery in flight means DNS failures are expected. The streak is
        // cleared so these failures do not count later.
        if (!vpnConnectionManager.isNetworkAvailable) {
            SentryLogcatAdapter.w(TAG, "[DNS-EMERGENCY] suppressing forceDisconnect: no clearnet (offline/airplane)")
            clearDnsFailureStreak("dns_emergency_suppressed_offline")
            return
        }
        if (vpnConnectionManager.isAuthFailRecoveryInFlight) {
            SentryLogcatAdapter.w(TAG, "[DNS-EMERGENCY] suppressing forceDisconnect: AUTH-RECOVERY in flight")
            clearDnsFailureStreak("dns_emergency_suppressed_auth_recovery")
            return
        }

        val state = vpnConnectionManager.vpnState.value
        val tunActive = vpnConnectionManager.isKernelFootprintLive()
        // Returns without clearing the streak when the user does not intend the VPN to be on or no
        // TUN is live. Nothing here is reset, so the streak stays.
        if (!Settings.vpnIntendedOn || !tunActive) return

        // Leave the link alone during a paused reconnect hold or right after reconnecting.
        if (state is VpnState.Reconnecting && state.isPaused) {
            SentryLogcatAdapter.w(TAG, "[DNS-EMERGENCY] suppressing forceDisconnect: paused reconnect hold")
            clearDnsFailureStreak("dns_emergency_suppressed_paused_hold")
            return
        }
        // Long.MAX_VALUE stands for "not reconnecting or no start time", which never counts as a
        // recent reconnect.
        val reconnectAge = if (state is VpnState.Reconnecting && state.since > 0L) now - state.since else Long.MAX_VALUE
        // Reconnecting counts as stable only if it is not a server switch and has lasted at least
        // 30 s. Example: since=now−40 s qualifies, since=now−10 s does not.
        val prolongedReconnecting = state is VpnState.Reconnecting &&
            !state.isSwitching &&
            reconnectAge >= DNS_EMERGENCY_UNSTABLE_RECONNECT_GRACE_MS
        // Only Connected or a prolonged reconnect may escalate. Connecting, a short or switching
        // Reconnecting, and every other state are suppressed.
        val stableState =
            state is VpnState.Connected ||
                    prolongedReconnecting
        if (!stableState) {
            SentryLogcatAdapter.w(
                TAG,
                "[DNS-EMERGENCY] suppressing forceDisconnect: unstable state=${state::class.java.simpleName} " +
                    "reconnectAgeMs=${if (state is VpnState.Reconnecting) reconnectAge else "n/a"}",
            )
            clearDnsFailureStreak("dns_emergency_suppressed_unstable_state")
            return
        }
        if (prolongedReconnecting) {
            SentryLogcatAdapter.w(
                TAG,
                "[DNS-EMERGENCY] escalating from prolonged Reconnecting: age=${reconnectAge}ms",
            )
        }
        val connectedAt = when (state) {
            is VpnState.Connected -> state.connectedAt
            is VpnState.Reconnecting -> state.connectedAt
            else -> 0L
        }
        // A connectedAt of 0 gives Long.MAX_VALUE and passes the warmup guard. Example: connected
        // 12 s ago is under 30 s, so the emergency is suppressed.
        val connectedAge = if (connectedAt > 0L) now - connectedAt else Long.MAX_VALUE
        if (connectedAge < DNS_EMERGENCY_CONNECTED_GRACE_MS) {
            SentryLogcatAdapter.w(
                TAG,
                "[DNS-EMERGENCY] suppressing forceDisconnect: connected warmup ${connectedAge}ms",
            )
            clearDnsFailureStreak("dns_emergency_suppressed_connected_warmup")
            return
        }
        val lastConnectedAt = vpnConnectionManager.lastConnectedTransitionAtMs.value
        // Guards on the manager's last connected transition, which can be newer than the state's
        // connectedAt after a reconnect.
        val sinceConnectEvent = if (lastConnectedAt > 0L) now - lastConnectedAt else Long.MAX_VALUE
        if (sinceConnectEvent < DNS_EMERGENCY_RECENT_CONNECT_EVENT_GUARD_MS) {
            SentryLogcatAdapter.w(
                TAG,
                "[DNS-EMERGENCY] suppressing forceDisconnect: recent reconnect ${sinceConnectEvent}ms",
            )
            clearDnsFailureStreak("dns_emergency_suppressed_recent_reconnect")
            return
        }
        val proofAt = vpnConnectionManager.dataPlaneProof.value.lastProofAtMs
        val proofAge = if (proofAt > 0L) now - proofAt else Long.MAX_VALUE
        // The bound is inclusive: proof exactly 60 s old still suppresses, and no proof at all
        // (age Long.MAX_VALUE) does not.
        if (proofAge <= DNS_EMERGENCY_PROOF_FRESH_GUARD_MS) {
            SentryLogcatAdapter.w(
                TAG,
                "[DNS-EMERGENCY] suppressing forceDisconnect: fresh data-plane proof age=${proofAge}ms",
            )
            clearDnsFailureStreak("dns_emergency_suppressed_fresh_proof")
            return
        }

        SentryLogcatAdapter.w(
            TAG,
            "[DNS-EMERGENCY] armed: state=${state::class.java.simpleName} " +
                "tunActive=$tunActive connectedAgeMs=$connectedAge proofAgeMs=$proofAge reconnectAgeMs=$reconnectAge",
        )
        // All guards have passed. The cooldown starts and the streak resets before any reset work
        // begins.
        lastDnsEmergencyResetAtMs = now
        dnsFailureStreak = 0

        // Drops local connect tracking the same way the watchdogs do. The setter also clears the
        // manager's preparing state.
        toggleJob?.cancel()
        connectInProgressFlag = false
        _allowPreparingRecoveryTap.value = false
        preparingStartedAtMs = 0L
        connectingWatchdogStartedAtMs = 0L
        connectingStartedAtMs = 0L
        _error.value =
            "VPN DNS path degraded. Trying alternate route…"

        // The reset reporting runs on IO with the failure source and the state sampled above.
        viewModelScope.launch(Dispatchers.IO) {
            DnsOutageReporter(source, state, this@HomeViewModel).invoke()
        }
    }

    private fun observeConnectionEvents() {
        // Collected in viewModelScope, so handling stops when the view model is cleared. A new
        // ConnectionEventHandler handles each event.
        vpnConnectionManager.connectionEvents
            .onEach { event -> ConnectionEventHandler().handle(event) }
            .launchIn(viewModelScope)
    }


    private fun loadServers() {
        viewModelScope.launch {
            // Shows loading and clears any old error before collecting. On failure, loading is
            // turned off here and the error goes to LoadServersErrorHandler.
            _isLoading.value = true
            _error.value = null
            serverRepository.getServers()
                .catch { e ->
                    _isLoading.value = false
                    LoadServersErrorHandler(this@HomeViewModel).invoke(e)
                }
                .collect { serversList ->
                    ServersCollector(this@HomeViewModel).emit(serversList)
                }
        }
    }

    /** Resets the selection to Auto when the current plan does not allow the selected server. */
    internal fun validateSelectedServerForPlan() {
        // A null selection means Auto and needs no check.
        val current = _selectedServer.value ?: return
        // Without a loaded user the plan defaults to FREE, which rejects every specific server, so
        // the selection falls back to Auto.
        val plan = _userInfo.value?.plan ?: Plan.FREE
        val allowedGeos = _dashboard.value?.subscription?.allowedGeos ?: emptyList()

        // The checks run in order. Example: a paid plan with tierLevel 1 rejects a server with
        // minTier 2. With allowedGeos ["DE"], a "de" server passes, because the comparison ignores
        // case. With no geos, only a paid plan passes.
        val allowed = when {
            plan.isPremiumTier -> true
            plan == Plan.FREE -> false
            current.minTier > plan.tierLevel -> false
            allowedGeos.isNotEmpty() -> allowedGeos.map { it.lowercase() }.contains(current.countryCode.lowercase())
            else -> plan.isPaid
        }

        if (!allowed) {
            Log.i(TAG, "[RETRY] Selected server ${current.name} (${current.countryCode}) not allowed for plan=$plan -> resetting to Auto")
            // Clears the selection both in memory and in storage, so a restart does not bring it
            // back.
            _selectedServer.value = null
            serverRepository.saveSelectedServer(null)
        }
    }

    /** Up to five allowed online servers: the least loaded one per country. */
    internal fun updateQuickConnectServers() {
        val plan = _userInfo.value?.plan ?: Plan.FREE
        val allowedGeos = _dashboard.value?.subscription?.allowedGeos ?: emptyList()

        // Unlike validateSelectedServerForPlan there is no FREE rule here, so a FREE plan goes
        // through the tier, geo and isPaid checks. The "auto" entry and offline servers are
        // excluded first.
        val allowed = servers.filter { it.online && it.id != "auto" }.filter { server ->
            when {
                plan.isPremiumTier -> true
                server.minTier > plan.tierLevel -> false
                allowedGeos.isNotEmpty() -> allowedGeos.map { it.lowercase() }.contains(server.countryCode.lowercase())
                else -> plan.isPaid
            }
        }

        val grouped = allowed.groupBy { it.countryCode }
        // groupBy never yields an empty group, so minBy cannot throw. Example: DE loads 30 and 10
        // with NL 20 gives DE(10) and NL(20), sorted by load.
        val bestPerCountry = grouped.map { (_, serversInCountry) ->
            serversInCountry.minBy { it.load }
        }

        val sorted = bestPerCountry.sortedBy { it.load }
        // Keeps at most five, in ascending load order.
        _quickConnectServers.value = sorted.take(5)

        Log.d(TAG, "QuickConnect updated: ${_quickConnectServers.value.size} servers (plan=$plan, allowedGeos=${allowedGeos.size})")
    }

    /** Clears the error and dismisses the footprint-without-owner advisory. */
    fun clearError() {
        // Clears the local error text and also dismisses the manager's footprint advisory.
        _error.value = null


        vpnConnectionManager.dismissFootprintWithoutOwnerAdvisory()
    }

    fun retryLoadServers() {
        // Runs the full loadServers again, which also clears the error and shows loading.
        loadServers()
    }

    fun handleErrorAction(action: ErrorAction) {
        // The action runs in viewModelScope through ErrorActionHandler.
        viewModelScope.launch {
            ErrorActionHandler(action, this@HomeViewModel).invoke()
        }
    }

    fun loadSelectedServer() {
        // A missing id or "auto" means Auto and gives a null selection. Otherwise the cache is
        // tried first, then the repository. A lookup that finds nothing also leaves the selection
        // null.
        val savedServerId = serverRepository.getSelectedServerId()
        if (savedServerId != null && savedServerId != "auto") {
            viewModelScope.launch {
                try {
                    val server = servers.find { it.id == savedServerId } ?: serverRepository.getServer(savedServerId)
                    _selectedServer.value = server
                    if (server != null) pingSelectedServer()
                } catch (e: Exception) {
                    SentryLogcatAdapter.e(TAG, "loadSelectedServer failed", e)
                }
            }
        } else {
            _selectedServer.value = null
        }
    }

    fun selectServer(server: Server?) {
        // Persists the id, or null for Auto, in the same step as updating the in-memory selection.
        _selectedServer.value = server
        serverRepository.saveSelectedServer(server?.id)
        if (server != null) {
            pingSelectedServer()
        }
    }

    /** Selects a new server; if a connection is active or in progress, reconnects to it. */
    fun switchServer(newServer: Server) {
        // The state is sampled before anything changes, and the new selection is stored and
        // persisted whatever happens next.
        val prevState = vpnState.value
        val previousServer = _selectedServer.value
        val currentServerId = previousServer?.id
        _selectedServer.value = newServer
        serverRepository.saveSelectedServer(newServer.id)
        val serverChanged = currentServerId != newServer.id

        val isConnected = prevState is VpnState.Connected
        val isActiveConnection = prevState is VpnState.Connecting ||
                prevState is VpnState.Reconnecting ||
                prevState is VpnState.Disconnecting

        // Reconnects only when the id really changed and a session is Connected, Connecting,
        // Reconnecting or Disconnecting. In Disconnected or Error only the selection changes.
        if (serverChanged && (isConnected || isActiveConnection)) {
            Log.i(TAG, "🔄 switchServer: ${previousServer?.name} -> ${newServer.name}, auto-reconnecting (state=${prevState::class.java.simpleName})")
            toggleJob?.cancel()
            // Setting the flag marks the UI as preparing and starts the manager's user-connect
            // preparing phase before the switch coroutine runs.
            connectInProgressFlag = true
            // Each switch gets a new generation number, which is passed to SwitchServerAction.
            val thisGeneration = ++switchGeneration
            // An explicit server was chosen, so auto-geo is turned off before the switch.
            vpnConnectionManager.setAutoGeo(false)
            assignToggleJob(viewModelScope.launch(Dispatchers.IO) {
                SwitchServerAction(this@HomeViewModel, prevState, newServer, thisGeneration).run()
            })
        } else if (newServer.id != currentServerId) {
            pingSelectedServer()
        }
    }

    fun quickConnect(server: Server) {
        // Updates and persists the selection, then goes through the normal toggle. If already
        // Connected this disconnects rather than switching, and a tap within the cooldown is
        // dropped.
        _selectedServer.value = server
        serverRepository.saveSelectedServer(server.id)
        toggleConnection()
    }


    fun toggleConnection() {
        val nowEntry = System.currentTimeMillis()
        val sinceLast = nowEntry - lastToggleAtMs
        // Example: an accepted tap at 10,000 ms followed by one at 10,600 ms gives 600, which is
        // dropped. A negative gap, when the clock moves back, is not dropped.
        if (sinceLast in 0 until BUTTON_COOLDOWN_MS) {
            Log.d(TAG, "toggleConnection() dropped (cooldown ${sinceLast}ms < ${BUTTON_COOLDOWN_MS}ms)")
            return
        }
        lastToggleAtMs = nowEntry

        val state = vpnState.value
        // These are sampled once and drive every branch below. The paths are tried in order:
        // residual dead TUN, Error with live TUN, Disconnecting, terminal connect, connect-cancel
        // guard, and finally disconnect.
        val tunActive = vpnConnectionManager.isTunInterfaceActive()
        val residualDead = vpnConnectionManager.isResidualTunDeadControl()
        Log.d(TAG, "toggleConnection() called, state=${state::class.java.simpleName}, connectInProgress=$connectInProgressFlag, tunActive=$tunActive, residualDeadControl=$residualDead")


        // A leftover TUN without working control, outside any active state, is purged first.
        if (residualDead &&
            state !is VpnState.Connected &&
            state !is VpnState.Connecting &&
            state !is VpnState.Reconnecting &&
            state !is VpnState.Disconnecting
        ) {
            SentryLogcatAdapter.e(TAG, "toggleConnection(): residual dead-control tun in state=${state::class.java.simpleName} — purge then retry action")
            toggleJob?.cancel()
            connectInProgressFlag = true

            val userOffLatchArmed = vpnConnectionManager.isUserOffLatchArmed
            // Decided before the coroutine starts: reconnect only from Disconnected or Error and
            // only if neither disconnectArmed nor the manager's user-off latch is set.
            val shouldAttemptConnect = (state is VpnState.Disconnected || state is VpnState.Error) &&
                !disconnectArmed && !userOffLatchArmed
            if (disconnectArmed || userOffLatchArmed) {
                SentryLogcatAdapter.w(TAG, "toggleConnection(): residual purge with off-latch — purge only, suppressing auto-reconnect (disconnectArmed=$disconnectArmed userOffLatch=$userOffLatchArmed)")
            }
            assignToggleJob(viewModelScope.launch(Dispatchers.IO) {
                try {
                    // If the purge fails, a force disconnect is tried, and success is then judged
                    // by whether the residual condition has gone.
                    var purged = vpnConnectionManager.purgeResidualTunBlocking("toggle/residual")
                    if (!purged) {
                        vpnConnectionManager.forceDisconnect()
                        purged = !vpnConnectionManager.isResidualTunDeadControl()
                    }

                    // The result goes to ToggleConnectionResetHandler on Main, wrapped in a
                    // BooleanRef. Any Throwable goes to ToggleConnectionFailureHandler on Main
                    // instead.
                    withContext(Dispatchers.Main) {
                        ToggleConnectionResetHandler(this@HomeViewModel, Ref.BooleanRef().apply { element = purged }, shouldAttemptConnect).run()
                    }
                } catch (e: Throwable) {
                    withContext(Dispatchers.Main) {
                        ToggleConnectionFailureHandler(this@HomeViewModel, e).run()
                    }
                }
            })
            return
        }


        // Only logged. The tap continues to the connect path below.
        if (tunActive && state is VpnState.Disconnected) {
            SentryLogcatAdapter.w(TAG, "toggleConnection(): terminal desync in Disconnected (tunActive=true) — allowing connect path")
        }
        if (tunActive && state is VpnState.Error) {
            // Example: a forced disconnect at 100,000 ms and a tap at 110,000 ms gives age 10,000,
            // inside 15,000, so the tap falls through. A tap at 120,000 ms forces again. A
            // negative age or no earlier force also forces.
            val desyncAge = nowEntry - lastTerminalDesyncForceAtMs
            val shouldForceRearm = lastTerminalDesyncForceAtMs <= 0L ||
                desyncAge !in 0..<TERMINAL_DESYNC_FORCE_REARM_MS

            if (shouldForceRearm) {
                lastTerminalDesyncForceAtMs = nowEntry
                SentryLogcatAdapter.e(TAG, "toggleConnection(): UI/service desync (state=${state::class.java.simpleName}, tunActive=true) — forcing disconnect")
                _error.value = "VPN interface was still active and has been force-reset. Tap again to reconnect."
                toggleJob?.cancel()
                connectInProgressFlag = true
                assignToggleJob(viewModelScope.launch(Dispatchers.IO) {
                    try {
                        vpnConnectionManager.forceDisconnectUserOff()
                    } finally {
                        // The finally block clears the preparing state even if
                        // forceDisconnectUserOff throws.
                        connectInProgressFlag = false
                        _allowPreparingRecoveryTap.value = false
                        preparingStartedAtMs = 0L
                    }
                })
                return
            } else {
                SentryLogcatAdapter.w(
                    TAG,
                    "toggleConnection(): terminal desync still present ${desyncAge}ms after force-reset; " +
                        "allowing connect/reset path",
                )
            }
        }


        // A tap while Disconnecting only acts when the disconnect is stuck or a TUN is still live.
        // Otherwise it is swallowed and logged as a breadcrumb.
        if (state is VpnState.Disconnecting) {
            // Force-kill only when the disconnect is stuck or the TUN is still up; otherwise the tap is ignored.
            if (vpnConnectionManager.isStuckInTransition() || tunActive) {
                SentryLogcatAdapter.w(TAG, "toggleConnection() FORCE DISCONNECT — disconnect stuck or tun still active (tunActive=$tunActive)")
                SentryReporter.addBreadcrumb("vpn.disconnect", "toggle: force-kill Disconnecting (tunActive=$tunActive)")
                toggleJob?.cancel()
                assignToggleJob(viewModelScope.launch(Dispatchers.IO) {
                    try {
                        vpnConnectionManager.forceDisconnectUserOff()
                    } finally {
                        connectInProgressFlag = false
                    }
                })
                return
            }
            SentryLogcatAdapter.w(TAG, "toggleConnection() ignored -- disconnect in progress (no active tun; tap again to force-kill)")
            SentryReporter.addBreadcrumb("vpn.disconnect", "toggle: tap swallowed (Disconnecting, no active tun)")
            return
        }

        // Terminal-side states, meaning anything other than Connected, Connecting or Reconnecting,
        // which also means not Disconnecting by this point.
        if (state !is VpnState.Connected &&
            state !is VpnState.Connecting &&
            state !is VpnState.Reconnecting
        ) {
            // Still preparing while a TUN is already up: force a disconnect.
            if (connectInProgressFlag && state is VpnState.Disconnected && tunActive) {
                // Uses forceDisconnect here rather than the user-off variant used on the other
                // force paths.
                SentryLogcatAdapter.e(TAG, "toggleConnection() preparing+TUN active seam — forcing disconnect")
                _error.value = "Connection got stuck with active VPN interface and was force-reset. Tap again to reconnect."
                toggleJob?.cancel()
                assignToggleJob(viewModelScope.launch(Dispatchers.IO) {
                    try {
                        vpnConnectionManager.forceDisconnect()
                    } finally {
                        connectInProgressFlag = false
                        _allowPreparingRecoveryTap.value = false
                        preparingStartedAtMs = 0L
                    }
                })
                return
            }

            // Only possible once the watchdog has shown the hint, at least 6 s into a stuck
            // PREPARING. The tap resets state without connecting.
            if (connectInProgressFlag && state is VpnState.Disconnected && _allowPreparingRecoveryTap.value) {
                SentryLogcatAdapter.w(TAG, "toggleConnection() recovery tap -- resetting stale preparing state")
                toggleJob?.cancel()
                connectInProgressFlag = false
                _allowPreparingRecoveryTap.value = false
                preparingStartedAtMs = 0L
                _error.value = "Connection start reset. Tap again to reconnect."
                return
            }
            if (connectInProgressFlag) {
                SentryLogcatAdapter.w(TAG, "toggleConnection() ignored -- connect already in progress")
                return
            }
            val existingToggleJob = toggleJob
            // Example: a job started 9 s ago in Disconnected is stale (9 s ≥ 8 s) and is cancelled
            // so this tap can connect. At 3 s, or in any other state, the tap is ignored. An
            // unknown start time counts as stale.
            if (existingToggleJob?.isActive == true) {
                val jobAge =
                    if (toggleJobStartedAtMs > 0L) nowEntry - toggleJobStartedAtMs else Long.MAX_VALUE
                val stateIsDisconnected =
                    state is VpnState.Disconnected || state is VpnState.Error
                if (stateIsDisconnected && jobAge >= TERMINAL_TOGGLE_JOB_STALE_MS) {
                    SentryLogcatAdapter.e(
                        TAG,
                        "toggleConnection() stale terminal toggleJob detected " +
                            "(${jobAge}ms, state=${state::class.java.simpleName}) — cancelling for user recovery",
                    )
                    existingToggleJob.cancel(CancellationException("stale terminal toggle job"))
                    connectInProgressFlag = false
                } else {
                    SentryLogcatAdapter.w(
                        TAG,
                        "toggleConnection() ignored -- previous toggle still running " +
                            "(${jobAge}ms, state=${state::class.java.simpleName})",
                    )
                    return
                }
            }
            // Only Disconnected and Error may start a connection. Any other terminal-side state
            // ignores the tap.
            if (state !is VpnState.Disconnected && state !is VpnState.Error) {
                SentryLogcatAdapter.w(TAG, "toggleConnection() ignored -- unexpected state: ${state::class.java.simpleName}")
                return
            }
            // When the manager reports it is not ready, this tap only resets to idle and shows a
            // message. The user must tap again to connect.
            if (!vpnConnectionManager.isReadyForUserConnect()) {
                val tunLive = vpnConnectionManager.isKernelFootprintLive()
                SentryLogcatAdapter.w(
                    TAG,
                    "toggleConnection(): manager not ready in terminal state — performing " +
                        "emergency resetToIdle (kernelLive=$tunLive)",
                )
                _error.value = if (tunLive) {
                    "Connection got stuck and was reset to restore internet. Tap again to reconnect."
                } else {
                    "Connection state was reset. Tap again to reconnect."
                }
                toggleJob?.cancel()
                assignToggleJob(viewModelScope.launch(Dispatchers.IO) {
                    try {
                        vpnConnectionManager.resetToIdle()
                    } catch (e: Throwable) {
                        SentryLogcatAdapter.e(TAG, "emergency resetToIdle failed: ${e.message}", e)
                    } finally {
                        connectInProgressFlag = false
                    }
                })
                return
            }

            // Starting a connect clears both local and manager off-latches, marks preparing and
            // starts the cancel-guard clock.
            disconnectArmed = false
            vpnConnectionManager.clearUserOffLatch("user_connect_tap")
            connectInProgressFlag = true
            connectingStartedAtMs = System.currentTimeMillis()
            assignToggleJob(viewModelScope.launch(Dispatchers.IO) {
                // Auto-geo is used only when nothing is selected in memory and the persisted id is
                // missing or "auto". A persisted server found later by getServerForConnection
                // still connects with auto-geo off.
                var shouldUseAutoGeo = false
                try {
                    if (_selectedServer.value == null) {
                        val savedServerId = serverRepository.getSelectedServerId()
                        shouldUseAutoGeo = savedServerId == null || savedServerId == "auto"
                    }
                    val server = getServerForConnection()
                    if (server != null) {
                        Log.i(TAG, "Initiating VPN connection: ${server.name} (${server.countryCode}, ${server.host}:${server.port}), autoGeo=$shouldUseAutoGeo")
                        vpnConnectionManager.setAutoGeo(shouldUseAutoGeo)
                        vpnConnectionManager.setCurrentServer(server)
                        vpnConnectionManager.connect(server)
                    } else {
                        SentryLogcatAdapter.e(TAG, "No server available for connection!")
                        _error.value = "No servers available. Please check your connection."
                    }
                } finally {
                    // Clears preparing once connect returns, throws or is cancelled. Later states
                    // come from the manager's flows.
                    connectInProgressFlag = false
                }
            })
            return
        }

        // Example: a connect tap at t=0 and a disconnect tap at t=1,200 ms with no TUN yet is
        // ignored. At t=1,600 ms it proceeds to disconnect.
        if (state is VpnState.Connecting &&
            connectingStartedAtMs > 0L &&
            !tunActive
        ) {
            val sinceConnectStart = nowEntry - connectingStartedAtMs
            if (sinceConnectStart in 0..<CONNECT_CANCEL_GUARD_MS) {
                SentryLogcatAdapter.w(TAG, "toggleConnection() ignored -- connect cancel guard active (${sinceConnectStart}ms < ${CONNECT_CANCEL_GUARD_MS}ms, tunActive=false)")
                return
            }
        }


        // Cancel any in-flight toggle and disconnect.
        toggleJob?.cancel()
        // The disconnect path clears the connect clock, tells the manager the UI is disconnecting
        // and arms the off-latch that the residual purge path checks.
        connectingStartedAtMs = 0L
        vpnConnectionManager.signalUiDisconnecting()
        disconnectArmed = true
        assignToggleJob(viewModelScope.launch(Dispatchers.IO) {
            // The state and TUN liveness sampled at tap time are passed on, not re-read inside the
            // coroutine.
            cancelToggleConnection(this@HomeViewModel, state, tunActive)
        })
    }


    private suspend fun getServerForConnection(): Server? {
        // Resolution order: in-memory selection, then persisted id (cache, then repository), then
        // a refreshed list if the cache is empty, then the first online server.
        val selected = _selectedServer.value
        if (selected != null) {
            Log.d(TAG, "Using selected server (in-memory): ${selected.name} (${selected.countryCode})")
            return selected
        }

        // Fall back to the persisted selection, then to auto.
        val persistedId = serverRepository.getSelectedServerId()
        if (persistedId != null && persistedId != "auto") {
            val found = servers.find { it.id == persistedId }
                ?: serverRepository.getServer(persistedId)
            if (found != null) {
                Log.i(TAG, "Resolved server from persisted selection: ${found.name} (${found.countryCode})")
                // A server resolved from storage also becomes the in-memory selection.
                _selectedServer.value = found
                return found
            }
            SentryLogcatAdapter.w(
                TAG,
                "Persisted server ID '$persistedId' not found in cache -- falling through to auto"
            )
        }

        Log.d(TAG, "No server selected, auto-selecting best from ${servers.size} servers...")


        if (servers.isEmpty()) {
            SentryLogcatAdapter.w(TAG, "No servers in cache, refreshing (2s timeout)...")
            // Returns null when the refresh takes longer than 2 s, and the method then returns
            // null without a server.
            val refreshResult = withTimeoutOrNull(2_000L) {
                serverRepository.refreshServers()
            }
            if (refreshResult == null) {
                SentryLogcatAdapter.e(TAG, "Server refresh timed out after 2s")
                return null
            }
            refreshResult.onSuccess { fetched ->
                servers = fetched
                Log.d(TAG, "Refreshed ${servers.size} servers")
            }
            // onFailure is inline, so this return exits getServerForConnection itself, not just
            // the lambda.
            refreshResult.onFailure { e ->
                SentryLogcatAdapter.e(TAG, "Failed to refresh servers: ${e.message}")
                return null
            }
        }


        if (servers.isEmpty()) {
            SentryLogcatAdapter.e(TAG, "Still no servers available after refresh!")
            return null
        }

        // Picks the first online server in list order, not the least loaded one. It is null when
        // none are online, and that null is what gets returned.
        val autoServer = servers.firstOrNull { it.online }
        if (autoServer != null) {
            Log.i(TAG, "Auto-selected server: ${autoServer.name} (${autoServer.countryCode})")
            return autoServer
        }

        SentryLogcatAdapter.e(TAG, "No online servers available!")
        return autoServer
    }

    /**
     * Delegates to the manager, and no duration is kept here.
     */
    fun getConnectionDuration(): Long = vpnConnectionManager.getConnectionDuration()

    internal fun pingSelectedServer() {
        // Intentionally empty.
    }
}
