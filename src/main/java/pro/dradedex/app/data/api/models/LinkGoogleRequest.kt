/*
 * Serializable body carrying one id token under the JSON key id_token.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LinkGoogleRequest(
    @SerialName("id_token") val idToken: String,
)
