package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The account's sign-in methods after a link or unlink. */
@Serializable
data class LinkedProvidersResponse(
    @SerialName("linked_providers") val linkedProviders: List<ProviderInfo> = emptyList(),
    val count: Int = 0,
)
