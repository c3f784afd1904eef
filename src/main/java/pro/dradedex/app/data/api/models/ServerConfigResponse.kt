/*
 * Serializable wrapper for one config string; with no SerialName, the field is named config.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.Serializable

@Serializable
data class ServerConfigResponse(val config: String)
