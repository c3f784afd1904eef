package pro.dradedex.app.service

import android.util.Log
import io.nekohasekai.sfa.database.Settings
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.delay
import pro.dradedex.app.bg.VpnReconnectWorker
import pro.dradedex.app.domain.model.VpnPauseReason

/**
 * Publishes a paused reconnect state; on failure schedules [VpnReconnectWorker]
 * if the VPN is still meant to be on. Clears [serviceDestroyedRecoveryArmed]
 * after 2 s either way.
 */
internal suspend fun VpnConnectionManager.armServiceDestroyedRecovery(reason: String) {
    // Failure of the publish is caught so the recovery flag is still cleared in finally.
    try {
        Log.i("DradeDex.VpnConnMgr", "armServiceDestroyedRecovery: publishing paused recovery reason=$reason")
        val serverSnap = _currentServer.value
        val noNetSnap = !networkRecovery.isNetworkAvailable
        // Server and network availability are snapshotted just before publishing; the state is
        // published as switching, not parked.
        publishPausedReconnectStateAfterTeardown(
            server = serverSnap,
            noNetwork = noNetSnap,
            skipProactiveHeal = true,
            pauseReason = VpnPauseReason.UNKNOWN,
            reasonTag = reason,
        )
    } catch (t: Throwable) {
        // Logged through SentryLogcatAdapter so the failure reaches Sentry.
        SentryLogcatAdapter.e("DradeDex.VpnConnMgr", "armServiceDestroyedRecovery failed reason=$reason: ${t.message}", t)
        // VPN still meant to be on: let the worker retry.
        if (Settings.vpnIntendedOn &&
            !connectionCancelled && !userOffLatch
        ) {
            VpnReconnectWorker.schedule(context, reason)
        }
    } finally {
        // The 2 s delay keeps the armed flag set, so another arm request within that window still
        // sees it set; the delay runs on both success and failure.
        delay(2_000)
        serviceDestroyedRecoveryArmed.set(false)
    }
}
