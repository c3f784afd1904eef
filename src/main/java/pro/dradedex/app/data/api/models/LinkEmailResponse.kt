/*
 * Serializable response with a message and email; the JSON key expires_in fills expiresIn, which
 * is null when absent.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LinkEmailResponse(
    val message: String,
    val email: String,
    @SerialName("expires_in") val expiresIn: Int? = null
)
