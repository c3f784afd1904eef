/*
 * Describes the user record decoded by kotlinx.serialization, mapping snake_case JSON keys onto
 * fields; omitted optional keys fall back to null or the listed defaults.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and plan have no default, so a payload without either fails to decode; devicesLimit
 * defaults to 1, not 0.
 */
@Serializable
data class UserDto(
    val id: String,
    val username: String? = null,
    val email: String? = null,
    @SerialName("telegram_id") val telegramId: Long? = null,
    val plan: String,
    @SerialName("plan_expires_at") val planExpiresAt: String? = null,
    @SerialName("traffic_used") val trafficUsed: Long = 0,
    @SerialName("traffic_limit") val trafficLimit: Long = 0,
    @SerialName("devices_count") val devicesCount: Int = 0,
    @SerialName("devices_limit") val devicesLimit: Int = 1,
)
