package pro.dradedex.app.data.api.models

import kotlinx.serialization.Serializable

/** A named set of domains for one country that can be routed outside the tunnel. */
@Serializable
data class BypassPreset(
    val id: String,
    val name: String = "",
    val country: String = "",
    val domains: List<String> = emptyList(),
)
