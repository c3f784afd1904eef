package pro.dradedex.app.ui.home

import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import pro.dradedex.app.domain.model.VpnState

internal class StuckFlagCollector(private val model: HomeViewModel) : FlowCollector<VpnState> {
    override suspend fun emit(state: VpnState) {
        // If we're in a relevant terminal/rest state but connectInProgressFlag
        // is still true, force-reset after a brief grace period (allow toggle's finally
        // to run naturally).
        if (!model.connectInProgressFlag) return
        val tj = model.toggleJob
        // A running toggle job still owns the flag and will clear it in its own finally.
        if (tj != null && tj.isActive) return
        when (state) {
            is VpnState.Disconnected, is VpnState.Error, is VpnState.Connected -> {
                // This delay suspends the collector, so states emitted during the two seconds are
                // not handled until it returns.
                delay(2_000L)
                // Re-check after grace period; if still stuck, reset.
                if (model.connectInProgressFlag && (model.toggleJob?.isActive != true)) {
                    // Reads the live state rather than the emitted one, since the state may have
                    // moved on during the grace period; a connect now in progress keeps the flag.
                    val current = model.vpnConnectionManager.vpnState.value
                    if (current is VpnState.Disconnected ||
                        current is VpnState.Error ||
                        current is VpnState.Connected
                    ) {
                        SentryLogcatAdapter.w(
                            "DradeDex.HomeVM",
                            "⚠️ BUG #16 SAFETY NET: connectInProgressFlag stuck at true " +
                                    "while state=$current — resetting to false",
                        )
                        model.connectInProgressFlag = false
                    }
                }
            }
            else -> Unit
        }
    }
}
