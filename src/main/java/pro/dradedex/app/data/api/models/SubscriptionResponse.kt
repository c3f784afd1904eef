/*
 * Wraps one required subscription object, so decoding fails when that key is missing.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionResponse(
    val subscription: SubscriptionDto,
)
