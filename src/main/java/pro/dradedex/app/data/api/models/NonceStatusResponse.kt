/*
 * Holds a nonce status reply as one required status string with no fixed set of values.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.Serializable

@Serializable
data class NonceStatusResponse(
    val status: String,
)
