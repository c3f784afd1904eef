/*
 * Decoded subscription state: plan and status are required, while missing expiry, traffic counters
 * and auto-renew decode as null, zero and false.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionDto(
    val plan: String,
    val status: String,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("traffic_used") val trafficUsed: Long = 0,
    @SerialName("traffic_limit") val trafficLimit: Long = 0,
    @SerialName("auto_renew") val autoRenew: Boolean = false,
)
