package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** force asks the server to sign in even when the device limit is reached. */
@Serializable
data class GoogleAuthRequest(
    @SerialName("id_token") val idToken: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("device_name") val deviceName: String,
    @SerialName("app_version") val appVersion: String? = null,
    val force: Boolean = false,
)
