package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A selectable geo from client_config; min_tier is the lowest plan tier allowed to use it. */
@Serializable
data class GeoInfo(
    val code: String,
    val name: String,
    val emoji: String? = null,
    @SerialName("min_tier") val minTier: Int = 0,
)
