/*
 * Holds one subscription record that kotlinx.serialization decodes from JSON, mapping the
 * snake_case keys onto Kotlin properties.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only plan_name and status must be present; a missing key leaves expiresAt and daysLeft null, the
 * traffic and bandwidth limits 0, deviceLimit 1 and allowedGeos empty.
 */
@Serializable
data class DashboardSubscriptionDto(
    @SerialName("plan_name")        val planName: String,
    val status: String,
    @SerialName("expires_at")       val expiresAt: String? = null,
    @SerialName("days_left")        val daysLeft: Int? = null,
    @SerialName("traffic_limit_gb") val trafficLimitGb: Double = 0.0,
    @SerialName("bandwidth_mbps")   val bandwidthMbps: Int = 0,
    @SerialName("device_limit")     val deviceLimit: Int = 1,
    @SerialName("allowed_geos")     val allowedGeos: List<String> = emptyList()
)
