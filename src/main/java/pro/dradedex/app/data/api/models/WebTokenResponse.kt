package pro.dradedex.app.data.api.models

import kotlinx.serialization.Serializable

/** One-time sign-in URL for the account web page. */
@Serializable
data class WebTokenResponse(
    val url: String,
)
