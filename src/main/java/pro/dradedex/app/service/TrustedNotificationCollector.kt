/*
 * Turns each pair of raw VPN state and trusted connection state into notification text and sends
 * it to BoxService. Pairs that map to null send nothing, so the notification keeps its last text.
 */
package pro.dradedex.app.service

import io.nekohasekai.sfa.bg.BoxService
import kotlinx.coroutines.flow.FlowCollector
import pro.dradedex.app.R
import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.ui.home.TrustedConnectionState

internal class TrustedNotificationCollector(private val manager: VpnConnectionManager) : FlowCollector<Pair<VpnState, TrustedConnectionState>> {
    override suspend fun emit(value: Pair<VpnState, TrustedConnectionState>) = with(manager) {
        val (state, trusted) = value
        val text = when {
            // Trusted Restoring wins ahead of the underlying raw state and
            // is shown as reconnecting.
            trusted is TrustedConnectionState.Restoring -> context.getString(R.string.notification_reconnecting)
            state is VpnState.Connecting -> context.getString(R.string.notification_connecting)
            state is VpnState.Connected -> {
                // The label falls back from name to country. A server with no name but a country
                // shows the country, and a null server gets the default text.
                val label = state.server?.name ?: state.server?.country
                if (label != null) {
                    context.getString(R.string.notification_connected, label)
                } else {
                    context.getString(R.string.notification_connected_default)
                }
            }
            state is VpnState.Reconnecting -> {
                // A paused reconnect is shown as paused, not as reconnecting.
                if (state.isPaused) {
                    context.getString(R.string.notification_paused)
                } else {
                    context.getString(R.string.notification_reconnecting)
                }
            }
            // Disconnected, Disconnecting and Error all yield null, so these states never change
            // the notification text here.
            state is VpnState.Disconnected || state is VpnState.Disconnecting -> null
            state is VpnState.Error -> null
            else -> null
        }
        if (text != null) {
            BoxService.updateNotificationText(text)
        }
    }
}
