/*
 * Serializable request body with an optional callback URL (sent as callback_url) and language,
 * both null when not given.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NonceRequest(
    @SerialName("callback_url") val callbackUrl: String? = null,
    val lang: String? = null,
)
