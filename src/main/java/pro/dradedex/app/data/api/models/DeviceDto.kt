/*
 * A device as decoded from JSON: only device_id is required; a missing name decodes as empty,
 * platform as "unknown", and each geo, backend, client IP and connected_at field as null.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceDto(
    @SerialName("device_id") val deviceId: String,
    @SerialName("device_name") val deviceName: String = "",
    val platform: String = "unknown",
    @SerialName("backend_geo_code") val backendGeoCode: String? = null,
    @SerialName("geo_flag") val geoFlag: String? = null,
    @SerialName("geo_name") val geoName: String? = null,
    @SerialName("backend_fqdn") val backendFqdn: String? = null,
    @SerialName("client_ip") val clientIp: String? = null,
    @SerialName("connected_at") val connectedAt: Long? = null,
)
