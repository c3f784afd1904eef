/*
 * Holds one selectable geo entry decoded with kotlinx.serialization.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key min_tier fills minTier, and a missing flag or min_tier becomes null or 1.
 */
@Serializable
data class AvailableGeoInfo(
    val code: String,
    val name: String,
    val flag: String? = null,
    @SerialName("min_tier")
    val minTier: Int = 1,
)
