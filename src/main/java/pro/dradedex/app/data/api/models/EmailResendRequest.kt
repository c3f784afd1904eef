/*
 * Serializable request body carrying a single field, email.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.Serializable

@Serializable
data class EmailResendRequest(
    val email: String,
)
