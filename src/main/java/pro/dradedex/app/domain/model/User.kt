/*
 * Holds a user's account data as decoded from snake_case keys, and derives a display name, plan
 * checks and the share of traffic used from those fields.
 */
package pro.dradedex.app.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take the defaults, so input with only an id decodes to a FREE plan with zero traffic
 * and a one-device limit.
 */
@Serializable
data class User(
    val id: String,
    val username: String? = null,
    val email: String? = null,
    @SerialName("telegram_id") val telegramId: Long? = null,
    val plan: Plan = Plan.FREE,
    @SerialName("plan_expires_at") val planExpiresAt: String? = null,
    @SerialName("traffic_used") val trafficUsed: Long = 0,
    @SerialName("traffic_limit") val trafficLimit: Long = 0,
    @SerialName("devices_count") val devicesCount: Int = 0,
    @SerialName("devices_limit") val devicesLimit: Int = 1,
) {
    /**
     * Falls back from username to email to the literal "User", so a null username with an email
     * set shows the email.
     */
    val displayName: String get() = username ?: email ?: "User"
    /**
     * Any plan other than FREE counts as paid.
     */
    val isPaid: Boolean get() = plan != Plan.FREE
    val isPremiumTier: Boolean get() = plan == Plan.PREMIUM
    val isBasic: Boolean get() = plan == Plan.BASIC

    /** Pourcentage de trafic consommé, 0..1, 0 si aucune limite positive. */
    val trafficPercentUsed: Float
        get() = if (trafficLimit > 0) (trafficUsed.toFloat() / trafficLimit).coerceIn(0f, 1f) else 0f
}
