/*
 * One device on the dashboard: device_id is required, a missing platform decodes as "unknown",
 * online as false.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DashboardDeviceDto(
    @SerialName("device_id") val deviceId: String,
    val name: String = "",
    val platform: String = "unknown",
    @SerialName("is_online") val isOnline: Boolean = false,
)
