/*
 * Describes a support chat identity that is decoded from JSON with kotlinx.serialization.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only identifier is required; a missing identifier_hash or email becomes null, and a missing name
 * becomes empty.
 */
@Serializable
data class SupportChatIdentityResponse(
    val identifier: String,
    @SerialName("identifier_hash")
    val identifierHash: String? = null,
    val name: String = "",
    val email: String? = null,
)
