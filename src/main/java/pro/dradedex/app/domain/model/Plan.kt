/*
 * Lists the three subscription plans with their lowercase serialized names, display labels, paid
 * flags and a numeric tier rank.
 */
package pro.dradedex.app.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * VPN subscription plan.
 *
 * Serialized values:
 *   - `free`    -> [FREE]
 *   - `basic`   -> [BASIC]
 *   - `premium` -> [PREMIUM]
 */
@Serializable
enum class Plan {
    @SerialName("free") FREE,
    @SerialName("basic") BASIC,
    @SerialName("premium") PREMIUM;

    val displayName: String get() = when (this) {
        FREE -> "Free"
        BASIC -> "Basic"
        PREMIUM -> "Premium"
    }

    /**
     * Checks only the plan, not the subscription status.
     */
    val isPaid: Boolean get() = this != FREE

    val isBasic: Boolean get() = this == BASIC

    val isPremiumTier: Boolean get() = this == PREMIUM

    /**
     * Ranks 0, 1, 2 in declaration order, so a higher value means a higher tier.
     */
    val tierLevel: Int get() = when (this) {
        FREE -> 0
        BASIC -> 1
        PREMIUM -> 2
    }
}
