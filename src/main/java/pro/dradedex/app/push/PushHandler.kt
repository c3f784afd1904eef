package pro.dradedex.app.push

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import pro.dradedex.app.domain.repository.AuthRepository
import pro.dradedex.app.domain.repository.DashboardRepository
import pro.dradedex.app.domain.repository.SubscriptionRepository
import pro.dradedex.app.util.SentryReporter

/**
 * Routes incoming push data payloads to the appropriate handler within the Android app.
 *
 * Current handlers:
 * - subscription_updated → full refresh
 *   (fetchSubscription → fetchUser → fetchDashboard in one coroutine)
 * - subscription_expiring → treated as subscription_updated (proactive refresh)
 *
 * Fallback: the awaiting-update flag on [SubscriptionRepository] stays set when the
 * refresh fails, so fallback polling can retry.
 */
@Singleton
class PushHandler @Inject constructor(
    private val subscriptionRepository: SubscriptionRepository,
    private val authRepository: AuthRepository,
    private val dashboardRepository: DashboardRepository,
    @Named("io") private val ioDispatcher: CoroutineDispatcher
) {
    /**
     * SupervisorJob keeps one failed refresh from cancelling the scope, so later pushes can still
     * launch. The scope is never cancelled and lives as long as this singleton.
     */
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)

    companion object {
        private const val TAG = "DradeDex.PushHandler"
    }

    /**
     * Entry point called from FCM onMessageReceived() with the raw data payload.
     */
    fun handlePushData(data: Map<String, String>) {
        val type = data["type"]
        Log.i(TAG, "handlePushData() type=$type")

        // A missing "type" key gives null and falls into the else branch, so the push is logged
        // and dropped.
        when (type) {
            "subscription_updated" -> onSubscriptionUpdated()
            "subscription_expiring" -> onSubscriptionExpiring()
            else -> SentryLogcatAdapter.w(TAG, "handlePushData() unknown type=$type, ignoring")
        }
    }

    /**
     * Refreshes subscription, user and (if the user is known) dashboard in the same coroutine
     * so the dashboard shows fresh data right away.
     *
     * If the subscription fetch fails, the awaiting-update flag stays set so fallback
     * polling can retry.
     */
    private fun onSubscriptionUpdated() {
        Log.i(TAG, "onSubscriptionUpdated() → triggering full refresh")
        // Mark an update as pending until the subscription has been fetched successfully.
        subscriptionRepository.setAwaitingUpdate(true)
        // Each push launches its own coroutine. Two quick pushes can run two refreshes at once,
        // and either one may clear the flag.
        scope.launch {
            try {
                // fetchSubscription returns a Result, so a failure is not thrown here and the flag
                // is left for the check below.
                val subResult = subscriptionRepository.fetchSubscription()
                // The user fetch runs even when the subscription fetch failed. Its result only
                // decides whether the dashboard is fetched.
                val userResult = authRepository.fetchUser()

                // Refresh dashboard stats/invoices so they reflect the new subscription immediately
                userResult.getOrNull()?.let { user ->
                    dashboardRepository.fetchDashboard(user.id.toString())
                }

                // Only the subscription result clears the flag. A failed user or dashboard fetch
                // still counts as success here.
                if (subResult.isSuccess) {
                    // Subscription fetched — clear the pending flag
                    subscriptionRepository.setAwaitingUpdate(false)
                    Log.i(TAG, "onSubscriptionUpdated() refresh SUCCESS")
                } else {
                    // Fetch failed: flag stays set, fallback polling continues.
                    SentryLogcatAdapter.w(TAG, "onSubscriptionUpdated() subscription fetch failed, fallback polling will retry: ${subResult.exceptionOrNull()?.message}")
                }
            } catch (e: Exception) {
                // A thrown exception skips the clearing step, so the awaiting-update flag stays
                // set.
                SentryLogcatAdapter.e(TAG, "onSubscriptionUpdated() FAILED: ${e.message}", e)
                SentryReporter.captureException(e, "PushHandler")
            }
        }
    }

    /**
     * Proactive expiry notification: treat same as subscription_updated, fetch now
     * to have fresh data cached for the dashboard.
     */
    private fun onSubscriptionExpiring() {
        Log.i(TAG, "onSubscriptionExpiring() → triggering refresh")
        // This delegates to the full refresh, so it also sets the awaiting-update flag.
        onSubscriptionUpdated()
    }
}
