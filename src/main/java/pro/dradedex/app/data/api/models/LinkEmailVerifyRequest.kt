/*
 * Serializable request body pairing an email with a code; both fields are required.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.Serializable

@Serializable
data class LinkEmailVerifyRequest(
    val email: String,
    val code: String
)
