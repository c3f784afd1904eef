/*
 * Carries a server's update-check answer, decoded with kotlinx.serialization from snake_case keys
 * into camelCase properties.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only forceUpdate, downloadUrl and releaseNotes have defaults, so only those keys may be missing
 * when decoding.
 */
@Serializable
data class UpdateResponse(
    @SerialName("has_update") val hasUpdate: Boolean,
    @SerialName("latest_version") val latestVersion: String,
    @SerialName("force_update") val forceUpdate: Boolean = false,
    @SerialName("download_url") val downloadUrl: String? = null,
    @SerialName("release_notes") val releaseNotes: String? = null
)
