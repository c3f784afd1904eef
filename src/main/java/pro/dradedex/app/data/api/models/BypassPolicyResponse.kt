/*
 * Decoded bypass policy payload, bundling feature flags, groups, presets and overrides, with
 * defaults for every field so absent keys still decode.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only userOverrides is renamed; it reads the "user_overrides" key.
 */
@Serializable
data class BypassPolicyResponse(
    val schema: Int = 1,
    val version: String = "",
    val features: BypassFeatures = BypassFeatures(),
    val groups: List<BypassPolicyGroup> = emptyList(),
    val presets: List<BypassPreset> = emptyList(),
    @SerialName("user_overrides") val userOverrides: BypassOverrides = BypassOverrides()
)
