package pro.dradedex.app.service

import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.dradedex.app.service.statemachine.InternalConnectionState

fun VpnConnectionManager.startAdeDataplaneBudget(durationMs: Long, gen: Long) {
    // When the ADE budget lapses without proof, hold the session VERIFYING instead of tearing it down.
    // Stale generations, cancelled connections and states other than AwaitingDataExchange no-op.
    scope.launch {
        // Cancelling the launched job during the delay is swallowed quietly rather than reported.
        try {
            delay(durationMs)
            // A timer armed for an earlier attempt sees a different generation and exits without
            // touching the current session.
            if (connectionCancelled || gen != connectionGeneration) return@launch
            if (stateMachine.state !is InternalConnectionState.AwaitingDataExchange) return@launch
            SentryLogcatAdapter.w("DradeDex.VpnConnMgr", "[ADR8-A1] ADE dataplane budget exhausted (${durationMs}ms) — holding session VERIFYING (latch=$tunForwarderBindFailed, no teardown)")
            holdFailClosedVerifyingSession("ade_budget_no_proof")
        } catch (_: CancellationException) {
        }
    }
}
