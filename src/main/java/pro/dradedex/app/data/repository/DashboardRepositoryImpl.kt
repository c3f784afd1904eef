package pro.dradedex.app.data.repository

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import pro.dradedex.app.data.api.DradeDexApi
import pro.dradedex.app.data.api.models.DashboardResponse
import pro.dradedex.app.data.api.models.SubscriptionPlanResponse
import pro.dradedex.app.domain.model.ConnectedBackend
import pro.dradedex.app.domain.model.Dashboard
import pro.dradedex.app.domain.model.DashboardConnection
import pro.dradedex.app.domain.model.DashboardDevice
import pro.dradedex.app.domain.model.DashboardSubscription
import pro.dradedex.app.domain.model.DashboardTraffic
import pro.dradedex.app.domain.model.PlanMapper
import pro.dradedex.app.domain.model.SubscriptionStatus
import pro.dradedex.app.domain.repository.DashboardRepository
import pro.dradedex.app.util.SentryReporter

class DashboardRepositoryImpl @Inject constructor(
    private val api: DradeDexApi,
) : DashboardRepository {

    companion object {
        private const val TAG = "DradeDex.DashboardRepo"
    }

    /**
     * Null until the first successful fetchDashboard call; collectors get it read-only through
     * dashboard, so only this class writes it.
     */
    private val _dashboard = MutableStateFlow<Dashboard?>(null)
    override val dashboard: Flow<Dashboard?> = _dashboard.asStateFlow()

    /**
     * Empty until fetchPlans succeeds; a later failed fetch keeps the list from the last success.
     */
    private val _plans = MutableStateFlow<List<SubscriptionPlanResponse>>(emptyList())
    override val plans: Flow<List<SubscriptionPlanResponse>> = _plans.asStateFlow()

    override suspend fun fetchDashboard(userId: String): Result<Dashboard> = runCatching {
        Log.d(TAG, "Fetching dashboard for user=$userId")
        val response = api.getDashboard(userId)
        val domain = response.toDomain()
        _dashboard.value = domain
        Log.d(TAG, "Dashboard loaded: plan=${domain.subscription.plan}, " +
            "traffic=${domain.traffic.usedGb}/${domain.traffic.limitGb}GB, " +
            "activeDevices=${domain.connection.activeDevices}/${domain.subscription.deviceLimit}, " +
            "devicesList=${domain.devices.size} items, " +
            "devicesDetail=${domain.devices.map { "${it.name}(${it.platform},online=${it.isOnline})" }}, " +
            "connBackends=${domain.connection.connectedBackends.map { it.geoCode }}, " +
            "daysLeft=${domain.subscription.daysLeft}")
        domain
    }.onFailure { e ->
        if (e is CancellationException) throw e
        // runCatching also catches coroutine cancellation, and the rethrow above lets it
        // propagate, so a cancelled fetch is neither logged here nor sent to SentryReporter.
        SentryLogcatAdapter.e(TAG, "Failed to fetch dashboard: ${e.message}", e)
        SentryReporter.captureException(e, "DashboardRepositoryImpl")
    }

    /**
     * The plan comes from the tier first and falls back to the plan name only when fromTier
     * returns null. Status is matched case-insensitively, so "Expired" gives EXPIRED, and any
     * unlisted status such as "paused" becomes ACTIVE. All other fields are copied one to one.
     */
    private fun DashboardResponse.toDomain(): Dashboard = Dashboard(
        subscription = DashboardSubscription(
            plan = PlanMapper.fromTier(tier) ?: PlanMapper.fromApiOrDefault(subscription.planName),
            status = when (subscription.status.lowercase()) {
                "active" -> SubscriptionStatus.ACTIVE
                "expired" -> SubscriptionStatus.EXPIRED
                "trial" -> SubscriptionStatus.TRIAL
                "cancelled" -> SubscriptionStatus.CANCELLED
                else -> SubscriptionStatus.ACTIVE
            },
            expiresAt = subscription.expiresAt,
            daysLeft = subscription.daysLeft,
            trafficLimitGb = subscription.trafficLimitGb,
            bandwidthMbps = subscription.bandwidthMbps,
            deviceLimit = subscription.deviceLimit,
            allowedGeos = subscription.allowedGeos,
        ),
        traffic = DashboardTraffic(
            yearMonth = traffic.yearMonth,
            usedGb = traffic.usedGb,
            limitGb = traffic.limitGb,
            availableGb = traffic.availableGb,
            usagePercent = traffic.usagePercent,
        ),
        connection = DashboardConnection(
            activeDevices = connection.activeDevices,
            connectedBackends = connection.connectedBackends.map {
                ConnectedBackend(
                    geoCode = it.geoCode,
                    backend = it.backend,
                    devices = it.devices,
                )
            },
        ),
        devices = devices.map {
            DashboardDevice(
                deviceId = it.deviceId,
                name = it.name,
                platform = it.platform,
                isOnline = it.isOnline,
            )
        },
    )

    /**
     * Same pattern as fetchDashboard, without a mapping step: the response plans are cached and
     * returned as received.
     */
    override suspend fun fetchPlans(): Result<List<SubscriptionPlanResponse>> = runCatching {
        Log.d(TAG, "Fetching plans from GET /v1/plans")
        val response = api.getPlans()
        _plans.value = response.plans
        Log.d(TAG, "Plans loaded: ${response.plans.map { "${it.name}(devices=${it.devicesLimit})" }}")
        response.plans
    }.onFailure { e ->
        if (e is CancellationException) throw e
        // Only non-cancellation failures reach this point; they are logged and reported, and still
        // come back to the caller as a failed Result.
        SentryLogcatAdapter.e(TAG, "Failed to fetch plans: ${e.message}", e)
        SentryReporter.captureException(e, "DashboardRepositoryImpl")
    }
}
