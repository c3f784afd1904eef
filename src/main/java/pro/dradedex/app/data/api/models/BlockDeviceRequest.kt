/*
 * Serializes a request body holding one device identifier under the JSON key device_id.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BlockDeviceRequest(
    @SerialName("device_id")
    val deviceId: String
)
