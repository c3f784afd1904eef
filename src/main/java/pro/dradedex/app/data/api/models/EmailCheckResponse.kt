/*
 * Decoded email check reply: exists must be present; provider defaults to null.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.Serializable

@Serializable
data class EmailCheckResponse(
    val exists: Boolean,
    val provider: String? = null
)
