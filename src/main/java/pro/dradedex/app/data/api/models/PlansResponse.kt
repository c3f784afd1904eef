/*
 * Wraps the plans list; a missing plans key decodes as an empty list.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.Serializable

@Serializable
data class PlansResponse(
    val plans: List<SubscriptionPlanResponse> = emptyList(),
)
