/*
 * Active device count and connected backends; a missing field decodes as zero or an empty list.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DashboardConnectionDto(
    @SerialName("active_devices") val activeDevices: Int = 0,
    @SerialName("connected_backends") val connectedBackends: List<ConnectedBackendDto> = emptyList(),
)
