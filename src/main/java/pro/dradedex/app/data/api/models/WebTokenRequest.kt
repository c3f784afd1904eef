/*
 * Serializable body sending a return URL and device id as return_url and device_id.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WebTokenRequest(
    @SerialName("return_url") val returnUrl: String,
    @SerialName("device_id") val deviceId: String,
)
