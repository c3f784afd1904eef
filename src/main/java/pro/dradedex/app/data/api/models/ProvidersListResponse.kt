/*
 * Wraps the providers list, which decodes to an empty list when the key is absent.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.Serializable

@Serializable
data class ProvidersListResponse(
    val providers: List<ProviderInfo> = emptyList(),
)
