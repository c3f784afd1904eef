package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tokens, user and discovery credentials returned by every login path and by the token refresh.
 * expires_in is the access-token lifetime in seconds.
 */
@Serializable
data class AuthResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("expires_in") val expiresIn: Long = 0,
    val user: UserDto,
    @SerialName("discovery_key") val discoveryKey: String? = null,
    @SerialName("discovery_key_id") val discoveryKeyId: String? = null,
    @SerialName("client_config") val clientConfig: ClientConfig? = null,
)
