/*
 * Backs a statistics screen by exposing read-only state flows: VPN state and traffic come straight
 * from the connection manager, while user, dashboard, device list, plan device limit, session
 * start and a dashboard-failure flag are mirrored into private mutable flows. The init block
 * starts long-lived collectors over the repository flows and fires one-off fetches. Most fetches
 * only refresh the repositories, and the collectors then push the new data into this class. The
 * eager dashboard load is the exception: it waits for a user, fetches the dashboard directly with
 * backoff retries and raises the failure flag if it gives up. Every coroutine runs in
 * viewModelScope.
 */
package pro.dradedex.app.ui.statistics

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dagger.hilt.android.lifecycle.HiltViewModel

import io.sentry.android.core.SentryLogcatAdapter

import javax.inject.Inject

import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

import pro.dradedex.app.domain.model.Dashboard
import pro.dradedex.app.domain.model.PlanMapper
import pro.dradedex.app.domain.model.TrafficStats
import pro.dradedex.app.domain.model.User
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.domain.repository.AuthRepository
import pro.dradedex.app.domain.repository.DashboardRepository
import pro.dradedex.app.domain.repository.DeviceRepository
import pro.dradedex.app.service.VpnConnectionManager
import pro.dradedex.app.ui.account.DeviceListInfo

@HiltViewModel
class StatisticsViewModel @Inject constructor(
    private val vpnConnectionManager: VpnConnectionManager,
    private val authRepository: AuthRepository,
    private val dashboardRepository: DashboardRepository,
    private val deviceRepository: DeviceRepository,
) : ViewModel() {

    companion object {
        private const val TAG = "DradeDex.StatsVM"
    }

    // VPN State
    val vpnState: StateFlow<VpnState> = vpnConnectionManager.vpnState
    val trafficStats: StateFlow<TrafficStats> = vpnConnectionManager.trafficStats

    // User data
    private val _user = MutableStateFlow<User?>(null)
    val user: StateFlow<User?> = _user.asStateFlow()

    // Dashboard data
    private val _dashboard = MutableStateFlow<Dashboard?>(null)
    val dashboard: StateFlow<Dashboard?> = _dashboard.asStateFlow()

    /**
     * Stays null until the repository emits a non-empty device list. After that it keeps the last
     * non-empty list, even if a later emission is empty.
     */
    private val _deviceListInfo = MutableStateFlow<DeviceListInfo?>(null)
    val deviceListInfo: StateFlow<DeviceListInfo?> = _deviceListInfo.asStateFlow()

    /** Non-null when last device fetch failed — caller should show retry UI */
    private val _devicesError = MutableStateFlow<String?>(null)
    val devicesError: StateFlow<String?> = _devicesError.asStateFlow()

    /** Plan device limit: -1 until user plan and plan list are known, otherwise the matched plan's limit (0 if none) */
    private val _planDeviceLimit = MutableStateFlow(-1)
    val planDeviceLimit: StateFlow<Int> = _planDeviceLimit.asStateFlow()

    /** Session start timestamp of the current connection */
    private val _sessionStartMs = MutableStateFlow(0L)
    val sessionStartMs: StateFlow<Long> = _sessionStartMs.asStateFlow()

    /**
     * Set when the eager load finds no user id or runs out of attempts. It is cleared at the start
     * of each eager load.
     */
    private val _dashboardLoadFailed = MutableStateFlow(false)
    val dashboardLoadFailed: StateFlow<Boolean> = _dashboardLoadFailed.asStateFlow()

    init {
        Log.d(TAG, "StatisticsViewModel init — starting observers and data load")
        // This only catches exceptions thrown while the coroutines are being launched. Failures
        // inside the launched coroutines do not reach this catch.
        try {
            observeData()
            observeDevices()
            observePlanDeviceLimit()
            loadDevices()
            loadPlans()
            observeVpnState()
            refreshDashboardEager()
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "CRITICAL: StatisticsViewModel init crashed!", e)
        }
    }

    /** Watch VPN state — record the session start time whenever the connection is active */
    private fun observeVpnState() {
        viewModelScope.launch {
            vpnConnectionManager.vpnState.collect { state ->
                if (state is VpnState.Connected) {
                    // The value is overwritten on every Connected emission. It is never reset, so
                    // after a disconnect it still holds the last session's start time.
                    _sessionStartMs.value = state.connectedAt
                }
            }
        }
    }

    private fun observeData() {
        viewModelScope.launch {
            // Mirrors the repository as-is, including null on sign-out.
            authRepository.currentUser.collect { _user.value = it }
        }
        // The dashboard has two writers: this collector and fetchDashboard. Skipping nulls keeps a
        // cleared repository value from wiping the dashboard already shown.
        viewModelScope.launch {
            // Only propagate non-null dashboards
            dashboardRepository.dashboard.collect { newValue ->
                if (newValue != null) _dashboard.value = newValue
            }
        }
    }

    /** Fetch dashboard from API and log any failure. */
    private suspend fun fetchDashboard(userId: String) {
        val result = dashboardRepository.fetchDashboard(userId)
        // On failure the current dashboard is left as it is, so the screen keeps showing stale
        // data rather than going blank.
        if (result.isSuccess) {
            _dashboard.value = result.getOrNull()
        }
        result.exceptionOrNull()?.let {
            SentryLogcatAdapter.w(TAG, "Dashboard fetch failed: ${it.message}")
        }
    }

    private fun observeDevices() {
        viewModelScope.launch {
            deviceRepository.devices.collect { devices ->
                Log.d(TAG, "observeDevices: received ${devices.size} devices")
                // devicesOnline and deviceLimit are snapshots read when the device list arrives. A
                // change to either of them alone does not rebuild the info.
                if (devices.isNotEmpty()) {
                    _deviceListInfo.value = DeviceListInfo(
                        devices = devices,
                        devicesOnline = deviceRepository.devicesOnline.value,
                        deviceLimit = deviceRepository.deviceLimit.value,
                    )
                    _devicesError.value = null
                }
            }
        }
    }

    private fun loadDevices() {
        viewModelScope.launch {
            Log.d(TAG, "loadDevices: fetching from /v1/auth/devices...")
            // The returned list is not stored here; the UI gets the devices through the devices
            // flow collected in observeDevices.
            deviceRepository.fetchDevices()
                .onSuccess { list ->
                    Log.d(TAG, "loadDevices: OK, ${list.size} devices")
                    _devicesError.value = null
                }
                .onFailure { e ->
                    SentryLogcatAdapter.w(TAG, "loadDevices() failed: ${e.message}", e)
                    _devicesError.value = e.message ?: "Failed to load devices"
                }
        }
    }

    /**
     * The error is cleared first so the retry UI hides at once while the new fetch runs.
     */
    fun retryLoadDevices() {
        _devicesError.value = null
        loadDevices()
    }

    private fun loadPlans() {
        // Fire & forget — fetch plan catalog
        viewModelScope.launch {
            // A successful fetch feeds dashboardRepository.plans, which observePlanDeviceLimit
            // combines with the user.
            dashboardRepository.fetchPlans().onFailure { e ->
                SentryLogcatAdapter.w(TAG, "loadPlans() failed: ${e.message}")
            }
        }
    }

    private fun observePlanDeviceLimit() {
        viewModelScope.launch {
            try {
                // The limit is recomputed whenever either flow emits. With no plans or no user
                // plan the result is -1. If the user is on a plan that matches no entry, the
                // result is 0. Otherwise it is that plan's devicesLimit, and the tier is preferred
                // over the name when mapping.
                kotlinx.coroutines.flow.combine(
                    authRepository.currentUser,
                    dashboardRepository.plans,
                ) { user, plans ->
                    if (plans.isEmpty()) return@combine -1
                    val currentPlan = user?.plan ?: return@combine -1
                    val matched = plans.firstOrNull { plan ->
                        PlanMapper.fromApi(plan.tier ?: plan.name) == currentPlan
                    }
                    matched?.devicesLimit ?: 0
                }.collect { limit ->
                    _planDeviceLimit.value = limit
                }
            } catch (e: Exception) {
                // Once this catch runs the collection is over, and the limit stays at its last
                // emitted value.
                SentryLogcatAdapter.e(TAG, "observePlanDeviceLimit() crashed: ${e.message}", e)
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            try {
                // The user is fetched first so the dashboard request below uses the newest id. If
                // the fetch fails, the cached user is kept.
                val userResult = authRepository.fetchUser()
                if (userResult.isSuccess) _user.value = userResult.getOrNull()

                // Without a user id this returns quietly and leaves dashboardLoadFailed untouched.
                refreshDashboard()
                loadDevices()
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "refresh() failed: ${e.message}", e)
            }
        }
    }

    private suspend fun refreshDashboard() {
        val userId = _user.value?.id ?: return
        fetchDashboard(userId)
    }

    private fun refreshDashboardEager() {
        viewModelScope.launch {
            _dashboardLoadFailed.value = false

            // Wait up to 3s for cached user, then fall back to direct API fetch
            val user = try {
                // first suspends until the user flow holds a non-null user. If none arrives within
                // 3000 ms, withTimeoutOrNull returns null and the API fallback runs.
                val cached = withTimeoutOrNull(3000) {
                    _user.first { it != null }
                }
                if (cached != null) cached
                else {
                    SentryLogcatAdapter.w(TAG, "refreshDashboardEager: no cached user after 3s, fetching from API")
                    val result = authRepository.fetchUser()
                    if (result.isSuccess) _user.value = result.getOrNull()
                    // A failed fetch yields null here, which leads to the failure flag below.
                    result.getOrNull()
                }
            } catch (e: Exception) {
                SentryLogcatAdapter.w(TAG, "refreshDashboardEager: failed to get user: ${e.message}")
                null
            }

            val userId = user?.id
            if (userId == null) {
                SentryLogcatAdapter.w(TAG, "refreshDashboardEager: no userId available — dashboard won't load")
                _dashboardLoadFailed.value = true
                return@launch
            }

            // Fetch dashboard directly, retrying with exponential backoff
            val maxAttempts = 3
            for (attempt in 1..maxAttempts) {
                fetchDashboard(userId)
                // The loop can also stop because the repository collector set the dashboard, even
                // if this attempt's fetch failed.
                if (_dashboard.value != null) return@launch
                if (attempt < maxAttempts) {
                    // Attempt 1 waits 1000 ms and attempt 2 waits 2000 ms. No delay follows
                    // attempt 3, so the retries wait at most 3 s in total.
                    val backoffMs = 1000L * (1L shl (attempt - 1)) // 1s, 2s
                    SentryLogcatAdapter.w(TAG, "refreshDashboardEager: attempt $attempt/$maxAttempts failed, retrying in ${backoffMs}ms")
                    kotlinx.coroutines.delay(backoffMs)
                }
            }
            SentryLogcatAdapter.e(TAG, "refreshDashboardEager: all $maxAttempts attempts failed")
            _dashboardLoadFailed.value = true
        }
    }

    fun retryDashboard() {
        Log.d(TAG, "retryDashboard: user-triggered retry")
        _dashboardLoadFailed.value = false
        // This reruns the whole sequence, including the wait of up to 3 s for a cached user.
        refreshDashboardEager()
    }

    /**
     * This is a one-off read rather than a flow, so callers must poll it to show a ticking
     * duration.
     */
    fun getConnectionDuration(): Long = vpnConnectionManager.getConnectionDuration()
}
