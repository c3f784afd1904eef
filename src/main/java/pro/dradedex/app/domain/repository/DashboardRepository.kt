/*
 * Declares dashboard and plan access: each fetch call returns a one-shot Result, while the
 * dashboard and plans flows let observers watch values over time.
 */
package pro.dradedex.app.domain.repository

import kotlinx.coroutines.flow.Flow
import pro.dradedex.app.data.api.models.SubscriptionPlanResponse
import pro.dradedex.app.domain.model.Dashboard

interface DashboardRepository {

    val dashboard: Flow<Dashboard?>
    val plans: Flow<List<SubscriptionPlanResponse>>

    suspend fun fetchDashboard(userId: String): Result<Dashboard>
    suspend fun fetchPlans(): Result<List<SubscriptionPlanResponse>>
}
