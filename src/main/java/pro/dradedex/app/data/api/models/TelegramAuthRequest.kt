package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The Telegram login fields keep Telegram's own names, which its hash is computed over. */
@Serializable
data class TelegramAuthRequest(
    val id: Long,
    @SerialName("first_name") val firstName: String,
    @SerialName("last_name") val lastName: String? = null,
    val username: String? = null,
    @SerialName("photo_url") val photoUrl: String? = null,
    @SerialName("auth_date") val authDate: Long,
    val hash: String,
    @SerialName("allows_write_to_pm") val allowsWriteToPm: Boolean? = null,
    @SerialName("device_id") val deviceId: String,
    @SerialName("device_name") val deviceName: String,
    @SerialName("force") val forceLogin: Boolean = false,
)
