package pro.dradedex.app.data.api.models

import kotlinx.serialization.Serializable

/** Registration accepted; a verification code was sent to [email]. */
@Serializable
data class EmailRegisterResponse(
    val email: String,
    val message: String? = null,
)
