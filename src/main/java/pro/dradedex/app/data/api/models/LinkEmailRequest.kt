/*
 * Serializable request body pairing an email with a password; both fields are required.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.Serializable

@Serializable
data class LinkEmailRequest(
    val email: String,
    val password: String
)
