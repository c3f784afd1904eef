package pro.dradedex.app.domain.model

/**
 * Connection status shown on the dashboard
 */
data class DashboardConnection(
    val activeDevices: Int = 0,
    val connectedBackends: List<ConnectedBackend> = emptyList(),
)
