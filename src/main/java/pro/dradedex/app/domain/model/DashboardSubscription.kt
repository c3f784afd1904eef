package pro.dradedex.app.domain.model

/** Subscription block of the dashboard. */
data class DashboardSubscription(
    val plan: Plan = Plan.FREE,
    val status: SubscriptionStatus = SubscriptionStatus.ACTIVE,
    val expiresAt: String? = null,
    val daysLeft: Int? = null,
    /** Traffic limit in GB. */
    val trafficLimitGb: Double = 0.0,
    val bandwidthMbps: Int = 0,
    val deviceLimit: Int = 1,
    val allowedGeos: List<String> = emptyList(),
) {
    /** Paid plan with a usable status. */
    val isPaid: Boolean get() = plan != Plan.FREE && status.isUsable()

    /** Premium plan with a usable status. */
    val isPremiumTier: Boolean get() = plan == Plan.PREMIUM && status.isUsable()

    /**
     * Unlike isPaid, true on FREE too; only the status decides.
     */
    val isActive: Boolean get() = status.isUsable()

    /**
     * Checks status alone, so a trial counts regardless of plan and also satisfies isActive when
     * TRIAL is usable.
     */
    val isTrial: Boolean get() = status == SubscriptionStatus.TRIAL
}
