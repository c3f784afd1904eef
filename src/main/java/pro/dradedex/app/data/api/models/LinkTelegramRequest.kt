package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Telegram login fields, under Telegram's own names, for attaching Telegram to the account. */
@Serializable
data class LinkTelegramRequest(
    @SerialName("id") val telegramId: Long,
    @SerialName("first_name") val firstName: String,
    @SerialName("last_name") val lastName: String? = null,
    val username: String? = null,
    @SerialName("photo_url") val photoUrl: String? = null,
    @SerialName("auth_date") val authDate: Long,
    val hash: String,
    @SerialName("allows_write_to_pm") val allowsWriteToPm: Boolean? = null,
)
