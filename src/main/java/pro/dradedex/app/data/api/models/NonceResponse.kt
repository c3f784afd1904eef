/*
 * Decodes a nonce reply: nonce, deeplink and expires_in have no defaults, so each must be present.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NonceResponse(
    val nonce: String,
    val deeplink: String,
    @SerialName("expires_in") val expiresIn: Int,
)
