package pro.dradedex.app.domain.model

/** Subscription state from the API; a trial gives the same access as an active subscription. */
enum class SubscriptionStatus {
    ACTIVE,
    TRIAL,
    EXPIRED,
    CANCELLED;

    /**
     * EXPIRED and CANCELLED are the only states that give no access.
     */
    fun isUsable(): Boolean = this == ACTIVE || this == TRIAL
}
