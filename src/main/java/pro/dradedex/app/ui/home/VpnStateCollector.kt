/*
 * Logs each VPN state emission next to the type of the previous state, and keeps the view model's
 * connecting start time. That time is set once when connecting begins and reset by any other
 * state. The previous state lives in a reference shared across emissions and is replaced last. A
 * null previous state is logged as init.
 */
package pro.dradedex.app.ui.home

import android.util.Log
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import pro.dradedex.app.domain.model.VpnState

/**
 * Logs VPN state transitions and tracks when connecting started.
 */
internal class VpnStateCollector(
    private val prev: Ref.ObjectRef<VpnState>,
    private val viewModel: HomeViewModel,
) : FlowCollector<VpnState> {
    override suspend fun emit(value: VpnState) {
        val stateName =
            when (value) {
                is VpnState.Connected -> "Connected(at=${value.connectedAt})"
                is VpnState.Connecting -> "Connecting(step=${value.progress.step}, msg=${value.progress.message})"
                is VpnState.Reconnecting -> "Reconnecting(switching=${value.isSwitching}, paused=${value.isPaused}, attempt=${value.attempt})"
                is VpnState.Disconnected -> "Disconnected"
                is VpnState.Disconnecting -> "Disconnecting"
                is VpnState.Error -> "Error"
            }
        val prevName = prev.element?.javaClass?.simpleName
        // Classes are compared rather than values, so two Connecting emissions with different
        // progress count as the same type.
        val typeChanged = prev.element?.javaClass != value.javaClass
        if (typeChanged || stateName != "stable") {
            Log.d(
                "DradeDex.HomeVM",
                "🎬 vpnState: ${prevName ?: "init"} → $stateName (preparing=${viewModel.connectInProgressFlag})",
            )
        }
        when (value) {
            is VpnState.Connecting -> {
                // Only the first Connecting emission stamps the time, since 0 means unset. Later
                // progress updates keep the original start.
                if (viewModel.connectingStartedAtMs == 0L) viewModel.connectingStartedAtMs = System.currentTimeMillis()
            }
            is VpnState.Connected,
            is VpnState.Disconnected,
            is VpnState.Disconnecting,
            is VpnState.Error,
            is VpnState.Reconnecting,
            -> viewModel.connectingStartedAtMs = 0L
        }
        prev.element = value
    }
}
