/*
 * Holds one connected backend entry decoded by kotlinx.serialization; the JSON key geo_code maps
 * to geoCode, and devices is 0 when absent.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConnectedBackendDto(
    @SerialName("geo_code") val geoCode: String,
    val backend: String,
    val devices: Int = 0,
)
