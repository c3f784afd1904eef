/*
 * Holds one stored composable lambda that renders HomeScreen in a fixed disconnected state with
 * default traffic stats.
 */
package pro.dradedex.app.ui.home

import androidx.compose.runtime.Composable

import pro.dradedex.app.domain.model.TrafficStats
import pro.dradedex.app.domain.model.VpnState

// Compose compiler --> INTERNAL
internal object ComposableSingletonsHomeScreenKt {

    /**
     * Start-service and admin callbacks are null, while both navigation callbacks are empty
     * lambdas that do nothing.
     */
    internal val lambda_1593272622: @Composable () -> Unit = {
        HomeScreen(
            vpnState = VpnState.Disconnected,
            onStartService = null,
            trafficStats = TrafficStats(),
            onOpenAdmin = null,
            onNavigateToSettings = {},
            onNavigateToServers = {})
        Unit
    }
}
