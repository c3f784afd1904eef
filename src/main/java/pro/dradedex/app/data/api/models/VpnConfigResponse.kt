/*
 * Holds a decoded config string with its VpnCredentials; neither field has a default, so both must
 * be present when decoding.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.Serializable

@Serializable
data class VpnConfigResponse(
    val config: String,
    val credentials: VpnCredentials,
)
