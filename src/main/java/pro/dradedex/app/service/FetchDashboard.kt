package pro.dradedex.app.service

import pro.dradedex.app.data.api.models.DashboardResponse

/**
 * Fetches the dashboard response from the API server for the given user.
 */
internal suspend fun VpnConnectionManager.fetchDashboard(userId: String): DashboardResponse {
    // Exceptions from the API call are not caught and propagate to the caller.
    return api.getDashboard(userId)
}
