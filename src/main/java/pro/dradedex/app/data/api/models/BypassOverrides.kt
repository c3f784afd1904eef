package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The user's own bypass choices; version is the server's revision, sent back as If-Match. */
@Serializable
data class BypassOverrides(
    val version: String? = null,
    @SerialName("enabled_preset_ids") val enabledPresetIds: List<String> = emptyList(),
    @SerialName("disabled_preset_ids") val disabledPresetIds: List<String> = emptyList(),
    @SerialName("custom_domains_direct") val customDomainsDirect: List<String> = emptyList(),
    @SerialName("custom_packages_direct") val customPackagesDirect: List<String> = emptyList(),
    @SerialName("updated_at") val updatedAt: String? = null,
)
