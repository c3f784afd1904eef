/*
 * Request body naming one device to unblock, serialized with the single key device_id.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UnblockDeviceRequest(
    @SerialName("device_id") val deviceId: String
)
