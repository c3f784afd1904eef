package pro.dradedex.app.domain.model

/** The user's subscription as the API reports it; traffic figures are in bytes. */
data class Subscription(
    val plan: Plan,
    val status: SubscriptionStatus,
    val expiresAt: String? = null,
    val trafficUsed: Long = 0,
    val trafficLimit: Long = 0,
    val autoRenew: Boolean = false,
)
