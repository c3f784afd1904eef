package pro.dradedex.app.domain.model

/**
 * Dashboard data
 */
data class Dashboard(
    val subscription: DashboardSubscription,
    val traffic: DashboardTraffic,
    val connection: DashboardConnection,
    val devices: List<DashboardDevice> = emptyList(),
)
