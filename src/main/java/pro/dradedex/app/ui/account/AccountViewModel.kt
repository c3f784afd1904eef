/*
 * The account screen's state holder copies repository flows into its own read-only StateFlows and
 * starts network refreshes that fill them. On construction it starts collectors for user,
 * subscription, dashboard, devices and a combined plan device limit, then calls refresh. That call
 * launches separate coroutines for user, subscription, dashboard, devices and plans. Values reach
 * the screen by two paths: direct writes after a fetch succeeds, and the collectors copying
 * repository emissions. The dashboard step does not wait for the user refresh launched beside it.
 * Logout raises a flag and runs the repository logout outside cancellation.
 */
package pro.dradedex.app.ui.account

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pro.dradedex.app.domain.model.Dashboard
import pro.dradedex.app.domain.model.PlanMapper
import pro.dradedex.app.domain.model.Subscription
import pro.dradedex.app.domain.model.User
import pro.dradedex.app.domain.repository.AuthRepository
import pro.dradedex.app.domain.repository.DashboardRepository
import pro.dradedex.app.domain.repository.DeviceRepository
import pro.dradedex.app.domain.repository.SubscriptionRepository

/**
 * ViewModel for the Account screen.
 *
 * Manages state for account information, subscription, dashboard, and device info.
 */
@HiltViewModel
class AccountViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val subscriptionRepository: SubscriptionRepository,
    private val dashboardRepository: DashboardRepository,
    private val deviceRepository: DeviceRepository
) : ViewModel() {

    companion object {
        private const val TAG = "DradeDex.AccountVM"
    }

    /**
     * Each private MutableStateFlow is written only inside this class, and the screen reads it
     * through the paired read-only view; null means nothing has loaded yet.
     */
    private val _user = MutableStateFlow<User?>(null)
    val user: StateFlow<User?> = _user.asStateFlow()

    private val _subscription = MutableStateFlow<Subscription?>(null)
    val subscription: StateFlow<Subscription?> = _subscription.asStateFlow()

    private val _dashboard = MutableStateFlow<Dashboard?>(null)
    val dashboard: StateFlow<Dashboard?> = _dashboard.asStateFlow()

    private val _deviceListInfo = MutableStateFlow<DeviceListInfo?>(null)
    val deviceListInfo: StateFlow<DeviceListInfo?> = _deviceListInfo.asStateFlow()

    private val _isLoggingOut = MutableStateFlow(false)
    val isLoggingOut: StateFlow<Boolean> = _isLoggingOut.asStateFlow()

    /** Device limit from the API plans list for the user's current plan. -1 until known. */
    private val _planDeviceLimit = MutableStateFlow(-1)
    val planDeviceLimit: StateFlow<Int> = _planDeviceLimit.asStateFlow()

    init {
        Log.d(TAG, "AccountViewModel init — starting observers and refresh")
        // The calls below only launch coroutines, so exceptions thrown inside the collectors or
        // fetches are not caught here; this catch covers only synchronous failures while starting
        // them.
        try {
            observeUser()
            observeSubscription()
            observeDashboard()
            observeDevices()
            observePlanDeviceLimit()
            // Refresh runs after the collectors are started, so values the fetches push into the
            // repositories are already being observed.
            refresh()
        } catch (e: Exception) {
            Log.e(TAG, "CRITICAL: AccountViewModel init crashed!", e)
        }
    }

    private fun observeUser() {
        viewModelScope.launch {
            authRepository.currentUser.collect { user ->
                _user.value = user
            }
        }
    }

    private fun observeSubscription() {
        viewModelScope.launch {
            subscriptionRepository.subscription.collect { subscription ->
                _subscription.value = subscription
            }
        }
    }

    private fun observeDashboard() {
        viewModelScope.launch {
            dashboardRepository.dashboard.collect { dashboard ->
                if (dashboard != null) {
                    _dashboard.value = dashboard
                }
            }
        }
    }

    /**
     * On success the dashboard is written directly without waiting for the repository flow; on
     * failure the existing value, possibly null, is left unchanged.
     */
    private suspend fun fetchDashboardForUser(userId: String) {
        val result = dashboardRepository.fetchDashboard(userId)
        if (result.isSuccess) {
            val dashboard = result.getOrThrow()
            _dashboard.value = dashboard
            Log.d(TAG, "Dashboard loaded: traffic=${dashboard.traffic.usedGb}/${dashboard.traffic.limitGb}GB, " +
                    "devices=${dashboard.connection.activeDevices}/${dashboard.subscription.deviceLimit}")
        } else {
            Log.w(TAG, "Dashboard fetch failed, using fallback data: ${result.exceptionOrNull()?.message}")
        }
    }

    /**
     * Observe the device list from [DeviceRepository].
     */
    private fun observeDevices() {
        viewModelScope.launch {
            deviceRepository.devices.collect { devices ->
                // Only build the list info when the list is non-empty.
                if (devices.isNotEmpty()) {
                    // The online count and limit are read once from the repository's other flows
                    // when the list emits, so a change to only those two does not rebuild this
                    // info. An empty list leaves the previous info in place.
                    _deviceListInfo.value = DeviceListInfo(
                        devices = devices,
                        devicesOnline = deviceRepository.devicesOnline.value,
                        deviceLimit = deviceRepository.deviceLimit.value
                    )
                }
            }
        }
    }

    /** Fetch the device list on a background coroutine. */
    private fun loadDevices() {
        viewModelScope.launch {
            val result = deviceRepository.fetchDevices()
            if (result.isFailure) {
                Log.w(TAG, "loadDevices() failed: ${result.exceptionOrNull()?.message}")
                // Fallback: show what the user object claims
                val user = _user.value
                // The fallback applies only when no device info has been shown yet and a user is
                // cached; it pairs an empty list with the user's own counts.
                if (user != null && _deviceListInfo.value == null) {
                    _deviceListInfo.value = DeviceListInfo(
                        devices = emptyList(),
                        devicesOnline = user.devicesCount,
                        deviceLimit = user.devicesLimit
                    )
                }
            }
        }
    }

    /**
     * Observes the plans list and the current user together. Emits the correct
     * tier limit whenever both are available. -1 = plans or user plan not available.
     */
    private fun observePlanDeviceLimit() {
        viewModelScope.launch {
            try {
                // For example, with no plans loaded, or with a null user or null plan, the result
                // is -1. Otherwise each plan's tier, or its name when the tier is null, is mapped
                // and compared with the user's plan. No match, or a match with a null limit, gives
                // 0, so 0 means not found while -1 means not yet known.
                combine(
                    authRepository.currentUser,
                    dashboardRepository.plans
                ) { user, plans ->
                    if (plans.isEmpty()) return@combine -1
                    val currentPlan = user?.plan ?: return@combine -1
                    plans.firstOrNull { plan ->
                        PlanMapper.fromApi(plan.tier ?: plan.name) == currentPlan
                    }?.devicesLimit ?: 0
                }.collect { limit ->
                    _planDeviceLimit.value = limit
                }
            } catch (e: Exception) {
                Log.w(TAG, "observePlanDeviceLimit() crashed: ${e.message}", e)
            }
        }
    }

    /** Fetch plans from API so the device-limit lookup has data. */
    private fun loadPlans() {
        viewModelScope.launch {
            // The result is only logged here; the limit changes only when
            // dashboardRepository.plans emits.
            val result = dashboardRepository.fetchPlans()
            if (result.isFailure) {
                Log.w(TAG, "loadPlans() failed: ${result.exceptionOrNull()?.message}")
            }
        }
    }

    /**
     * Every call launches its own coroutines and does not cancel earlier ones, so overlapping
     * refreshes can finish in any order, and the last write wins.
     */
    fun refresh() {
        // 1. Refresh user
        viewModelScope.launch {
            try {
                val result = authRepository.fetchUser()
                // On failure the cached user is kept; the collector in observeUser may also write
                // to the same flow.
                if (result.isSuccess) {
                    val freshUser = result.getOrNull()
                    _user.value = freshUser
                }
            } catch (e: Exception) {
                Log.w(TAG, "refresh user failed: ${e.message}")
            }
        }

        // 2. Refresh subscription and update local state directly
        viewModelScope.launch {
            try {
                val result = subscriptionRepository.fetchSubscription()
                if (result.isSuccess) {
                    val subscription = result.getOrNull()
                    _subscription.value = subscription
                }
            } catch (e: Exception) {
                Log.w(TAG, "refresh subscription failed: ${e.message}")
            }
        }

        // 3. Refresh dashboard
        viewModelScope.launch {
            try {
                // This uses the user cached when the coroutine starts; with no user or a null id,
                // this refresh skips the dashboard fetch.
                val currentUser = _user.value
                if (currentUser != null) {
                    currentUser.id?.let { userId ->
                        fetchDashboardForUser(userId)
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "refresh dashboard failed: ${e.message}")
            }
        }

        // 4. Refresh device list and plans for the plan-based device limit
        loadDevices()
        loadPlans()
    }

    fun logout() {
        // The flag is set before the coroutine starts, so the screen sees it at once. It is reset
        // only when logout throws; after a successful logout it stays true.
        _isLoggingOut.value = true
        viewModelScope.launch {
            // Use NonCancellable so logout completes even if the scope is cancelled
            withContext(NonCancellable) {
                try {
                    authRepository.logout()
                } catch (e: Exception) {
                    Log.e(TAG, "Logout failed: ${e.message}", e)
                    // Resetting the flag lets the screen leave its logging-out state so the user
                    // can try again.
                    _isLoggingOut.value = false
                }
            }
        }
    }
}
