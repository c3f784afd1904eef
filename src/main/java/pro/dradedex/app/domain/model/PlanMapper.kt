package pro.dradedex.app.domain.model

/**
 * Maps backend plan names to [Plan].
 *
 *   - `free` / `basic` / `premium` map directly.
 *   - `unlimited` and `trial` are mapped to Premium.
 *
 * Returns null when the value is missing or unknown.
 */
object PlanMapper {
    /**
     * Case and surrounding spaces are ignored, so " Trial " gives PREMIUM; null or an empty string
     * gives null.
     */
    fun fromApi(planName: String?): Plan? = when (planName?.lowercase()?.trim()) {
        "basic" -> Plan.BASIC
        "premium", "unlimited", "trial" -> Plan.PREMIUM
        "free" -> Plan.FREE
        else -> null
    }

    /** Convenience: returns the API plan or `default` when the value is unknown. */
    fun fromApiOrDefault(planName: String?, default: Plan = Plan.FREE): Plan =
        fromApi(planName) ?: default

    /** Same mapping for a tier value. */
    fun fromTier(tier: String?): Plan? = fromApi(tier)
}
