/*
 * Runs on app resume in two independent try-guarded stages, the auth token first and then the
 * subscription stats. The token stage calls checkAndRefreshToken or, at most once per 30 seconds,
 * forces a refresh through the auth repository, with the time kept in a view model field.
 * Breadcrumbs record each step, and failures are logged and swallowed.
 */
package pro.dradedex.app.ui.home

import io.sentry.android.core.SentryLogcatAdapter
import pro.dradedex.app.util.SentryReporter

internal class AppResumeRefresh(
    private val viewModel: HomeViewModel
) {
    suspend fun run() {
        // Check if token is expired and refresh it if needed
        try {
            // Always force a refresh attempt on foreground resume if more than 30 seconds have passed since last forced refresh
            val now = System.currentTimeMillis()
            val sinceLastMs = now - viewModel.lastForcedRefreshOnResumeMs
            // Example: last forced at 100000 and now 120000 gives 20000, so only the check runs;
            // at 131000 the gap is 31000 and a refresh is forced.
            if (sinceLastMs < 30_000L) {
                viewModel.checkAndRefreshToken()
            } else {
                // Stamped before the refresh, so a failed refresh still starts a new 30-second
                // window.
                viewModel.lastForcedRefreshOnResumeMs = now
                SentryReporter.addBreadcrumb(
                    category = "subscription_lifecycle",
                    message = "force_token_refresh_on_resume",
                    data = mapOf("since_last_ms" to sinceLastMs.toString())
                )
                val refreshResult = viewModel.authRepository.refreshToken()
                // A failed Result is only logged as a warning and throws nothing.
                refreshResult.onFailure { error ->
                    SentryLogcatAdapter.w(
                        "DradeDex.HomeVM",
                        "Forced token refresh on resume failed (non-critical): ${error.message}"
                    )
                }
            }
        } catch (e: Exception) {
            // Swallowed so the stats refresh below still runs.
            SentryLogcatAdapter.e("DradeDex.HomeVM", "Token check on resume failed: ${e.message}")
        }

        // Refresh user stats
        try {
            SentryReporter.addBreadcrumb(
                category = "subscription_lifecycle",
                message = "subscription_refresh_triggered",
                data = mapOf("source" to "app_resume")
            )
            viewModel.refreshUserStats()
            // Plan and status are read after the refresh; a null value is reported as unknown.
            SentryReporter.addBreadcrumb(
                category = "subscription_lifecycle",
                message = "subscription_refresh_success",
                data = mapOf(
                    "source" to "app_resume",
                    "plan" to (viewModel._subscriptionInfo.value?.plan?.name ?: "unknown"),
                    "status" to (viewModel._subscriptionInfo.value?.status?.name ?: "unknown")
                )
            )
        } catch (e: Exception) {
            SentryLogcatAdapter.e(
                "DradeDex.HomeVM",
                "Subscription refresh on resume failed: ${e.message}"
            )
            SentryReporter.addBreadcrumb(
                category = "subscription_lifecycle",
                message = "subscription_refresh_failed",
                data = mapOf(
                    "source" to "app_resume",
                    "error" to (e.message ?: "unknown")
                )
            )
        }
    }
}
