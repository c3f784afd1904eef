package pro.dradedex.app.ui.home

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.CancellationException
import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.domain.model.VpnState

internal class SwitchServerAction(
    private val viewModel: HomeViewModel,
    private val currentState: VpnState,
    private val newServer: Server,
    private val myGeneration: Int
) {
    /**
     * The finally block compares myGeneration with the view model's switchGeneration, so a
     * superseded run leaves the in-progress flag to the newer one.
     */
    suspend fun run() {
        // Generation token captured at call time - latest call wins, earlier coroutines become no-ops.
        try {
            // Crash boundary around the full swap.
            if (currentState is VpnState.Disconnecting) {
                Log.d("DradeDex.HomeVM", "switchServer: awaiting pending disconnect before switch...")
                // Waits up to 8 seconds for the pending disconnect before the switch starts.
                viewModel.vpnConnectionManager.awaitDisconnect(timeoutMs = 8_000L)
            }
            viewModel.vpnConnectionManager.switchServer(newServer).onFailure { error ->
                SentryLogcatAdapter.e("DradeDex.HomeVM", "switchServer failed: ${error.message}", error)
                // Fall back to a recovery reconnect.
                viewModel._error.value = "Server switch failed. Trying alternate route…"
                // runCatching keeps a failing recovery from escaping into the outer Throwable
                // catch and running recovery twice.
                runCatching { viewModel.vpnConnectionManager.recoverAfterSwitchFailure("switch_failed") }
            }
        } catch (e: CancellationException) {
            // Propagate cancellation; no recovery attempted.
            Log.d("DradeDex.HomeVM", "switchServer coroutine cancelled")
            // Rethrown so cancellation is not treated as a crash by the Throwable catch below.
            throw e
        } catch (e: Throwable) {
            SentryLogcatAdapter.e("DradeDex.HomeVM", "switchServer crashed: ${e.message}", e)
            viewModel._error.value = "Server switch interrupted. Trying alternate route…"
            // Same fallback for crashes.
            runCatching { viewModel.vpnConnectionManager.recoverAfterSwitchFailure("switch_crashed") }
        } finally {
            // Only clear the in-progress flag if no newer switch has superseded us.
            if (viewModel.switchGeneration == myGeneration) {
                viewModel.connectInProgressFlag = false
            }
        }
    }
}
