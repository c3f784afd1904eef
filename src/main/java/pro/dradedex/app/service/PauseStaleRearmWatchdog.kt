/*
 * Waits a fixed wall time, then silently rearms a paused reconnect session if that pause is still
 * stale. Each check can stop it early: intent off, a cancelled connection, a state that is no
 * longer a paused Reconnecting, an ineligible pause reason, or no network. The last two cases can
 * hand the wait back to the manager's durable-recovery rearm. run is a single shot, so one call
 * gives at most one rearm.
 */
package pro.dradedex.app.service

import android.util.Log
import io.nekohasekai.sfa.database.Settings
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.delay
import pro.dradedex.app.domain.model.VpnPauseReason
import pro.dradedex.app.domain.model.VpnState

internal class PauseStaleRearmWatchdog(
    private val wallMs: Long,
    private val manager: VpnConnectionManager,
) {
    suspend fun run() {
        delay(wallMs)
        // Intent and state are read only after the delay, because the session may have resumed or
        // been turned off during the wait.
        if (!Settings.vpnIntendedOn || manager.connectionCancelled) return
        val st = manager._vpnState.value
        if (st !is VpnState.Reconnecting || !st.isPaused) return
        if (!st.pauseReason.isStaleRearmEligible(st.noNetwork)) {
            Log.d(
                "DradeDex.VpnConnMgr",
                "[PAUSE_STALE_REARM] fire_skip ineligible pauseReason=${st.pauseReason} " +
                    "noNetwork=${st.noNetwork}",
            )
            // An ineligible pause is passed back for durable recovery only when the network caused
            // it. Any other ineligible pause just returns.
            if (st.noNetwork || st.pauseReason == VpnPauseReason.NO_NETWORK) {
                manager.rearmPausedDurableRecoveryAfterWallSkip("fire_skip_ineligible_no_network")
            }
            return
        }
        if (!manager.isNetworkAvailable) {
            SentryLogcatAdapter.w(
                "DradeDex.VpnConnMgr",
                "[PAUSE_STALE_REARM] fire_skip no_network — rearm NRM owns wait",
            )
            manager.rearmPausedDurableRecoveryAfterWallSkip("fire_skip_no_network")
            return
        }
        // The elapsed time is measured from the manager's stale-pause start, and it is used only
        // in the log line.
        val elapsedMs = System.currentTimeMillis() - manager.pausedStaleSinceMs
        SentryLogcatAdapter.w(
            "DradeDex.VpnConnMgr",
            "[PAUSE_STALE_REARM] fire silent_rearm elapsedMs=$elapsedMs pauseReason=${st.pauseReason}",
        )
        manager.runSilentPausedRecoveryRearm("pause_stale_rearm/${st.pauseReason}")
    }
}
