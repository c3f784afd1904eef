package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Credentials for one tunnel: the password (user_id:jwt) and the discovery key pair that the
 * load balancer checks. The config builder reads the user id as username, the discovery secret as
 * sharedSecret and the discovery key id as keyId.
 */
@Serializable
data class VpnCredentials(
    val password: String,
    @SerialName("expires_at") val expiresAt: Long = 0,
    @SerialName("user_id") val userId: String? = null,
    @SerialName("discovery_secret") val discoverySecret: String? = null,
    @SerialName("discovery_key_id") val discoveryKeyId: String? = null,
    @SerialName("authorization_key") val authorizationKey: String? = null,
    @SerialName("obfs_password") val obfsPassword: String? = null,
) {
    /**
     * These aliases have no backing field, so they are not serialized and always mirror the fields
     * above; each is null when its source is.
     */
    val username: String? get() = userId
    val sharedSecret: String? get() = discoverySecret
    val keyId: String? get() = discoveryKeyId
}
