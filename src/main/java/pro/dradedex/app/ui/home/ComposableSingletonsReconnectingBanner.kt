/*
 * Keeps two stored composable lambdas that render ReconnectingBanner with fixed Reconnecting
 * states: one for a lost backend connection on the first attempt, one for an unavailable network.
 */
package pro.dradedex.app.ui.home

import androidx.compose.runtime.Composable

import pro.dradedex.app.domain.model.VpnState

// Compose compiler --> INTERNAL
internal object ComposableSingletonsReconnectingBannerKt {

    /**
     * isOffline is not passed here, so the banner uses its default for it.
     */
    internal val lambda653264722: @Composable () -> Unit = {
        ReconnectingBanner(
            vpnState = VpnState.Reconnecting(
                attempt = 1,
                message = "Backend connection lost"))
        Unit
    }

    /**
     * The offline flag is set both in the state and as the banner's own argument, and attempt is
     * left at its default.
     */
    internal val lambda1145733156: @Composable () -> Unit = {
        ReconnectingBanner(
            vpnState = VpnState.Reconnecting(
                isOffline = true,
                message = "Network unavailable"),
            isOffline = true)
        Unit
    }
}
