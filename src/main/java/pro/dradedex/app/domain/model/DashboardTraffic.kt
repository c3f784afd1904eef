package pro.dradedex.app.domain.model

/** Monthly traffic block of the dashboard. */
data class DashboardTraffic(
    val yearMonth: String = "",
    val usedGb: Double = 0.0,
    val limitGb: Double = 0.0,
    val availableGb: Double = 0.0,
    val usagePercent: Double = 0.0,
) {
    /** Fraction of the limit used, 0f..1f. */
    val progress: Float
        get() = if (limitGb > 0) (usedGb / limitGb).coerceIn(0.0, 1.0).toFloat() else 0f

    /** True when there is no traffic limit (limit ≤ 0). */
    val isUnlimited: Boolean get() = limitGb <= 0
}
