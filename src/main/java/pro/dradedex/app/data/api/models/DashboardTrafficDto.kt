/*
 * Traffic for one year_month in gigabytes plus a usage percent; each field has a default, so an
 * empty object decodes to zeros.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DashboardTrafficDto(
    @SerialName("year_month") val yearMonth: String = "",
    @SerialName("used_gb") val usedGb: Double = 0.0,
    @SerialName("limit_gb") val limitGb: Double = 0.0,
    @SerialName("available_gb") val availableGb: Double = 0.0,
    @SerialName("usage_percent") val usagePercent: Double = 0.0,
)
