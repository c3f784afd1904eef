/*
 * Serializable body with one device identifier, whose serialized field name is device_id.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RevokeDeviceRequest(
    @SerialName("device_id") val deviceId: String,
)
