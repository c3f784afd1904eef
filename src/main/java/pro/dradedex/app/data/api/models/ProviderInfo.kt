package pro.dradedex.app.data.api.models

import kotlinx.serialization.Serializable

/** One sign-in method linked to the account, with the address or name it is known by. */
@Serializable
data class ProviderInfo(
    val provider: String,
    val identifier: String? = null,
)
