package io.nekohasekai.sfa.bg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import io.nekohasekai.sfa.database.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pro.dradedex.app.service.observability.Owner
import pro.dradedex.app.service.observability.StopReason
import pro.dradedex.app.service.observability.SwitchClass

/**
 * Boot/package-replace receiver.
 *
 * User-only invariant: sing-box must NEVER start at boot, package install/update,
 * or any other OS-driven event. The only permitted auto-start path is Android's own
 * Always-on VPN (configured by the user in Android Settings).
 *
 * On BOOT_COMPLETED:
 *   • Ensure startedByUser = false (defense-in-depth; should already be false after a
 *     clean stop, but this prevents any residual flag from surviving an OTA/crash).
 *   • Do NOT call BoxService.start() — ever.
 *
 * On MY_PACKAGE_REPLACED:
 *   • Force-stop any live sing-box instance — do NOT auto-reconnect.
 */
class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "DradeDex.BootReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Any other action returns before goAsync, so no pending result is left unfinished.
        if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_MY_PACKAGE_REPLACED) return

        Log.d(TAG, "Received: $action")

        // goAsync keeps the broadcast alive past onReceive's return, and finish() in the finally
        // block releases it even when the stop throws, so the process is not held or killed
        // mid-work.
        val pendingResult = goAsync()
        GlobalScope.launch(Dispatchers.IO) {
            try {
                if (action == Intent.ACTION_MY_PACKAGE_REPLACED) {
                    // The application context is passed because the coroutine outlives this
                    // receiver call, and the receiver's context should not be kept past onReceive.
                    handlePackageReplaced(context.applicationContext)
                } else {
                    // BOOT_COMPLETED — ensure the user-intent flag stays false so no
                    // implicit or legacy launch path could ever reach BoxService.start().
                    handleBootCompleted(action)
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    private suspend fun handlePackageReplaced(appContext: Context) {
        // After OTA / reinstall — stop the stale instance. Do NOT auto-reconnect: the
        // user-only-invariant (startedByUser) must not cross a package-replacement boundary.
        // If VPN was running before OTA, the user must actively reconnect.
        Log.i(TAG, "Package replaced — stopping stale BoxService (no auto-reconnect; user-only invariant)")
        // The flag is cleared before the stop call, so even if stop fails or the process dies
        // during it, the cleared flag still blocks an auto-reconnect.
        Settings.startedByUser = false
        withContext(Dispatchers.IO) {
            BoxService.stop(
                owner = Owner.LEGACY_RECEIVER,
                stopReason = StopReason.PACKAGE_REPLACED,
                switchClass = SwitchClass.UNKNOWN,
                caller = "BootReceiver.handlePackageReplaced",
            )
        }
    }

    /**
     * This is not suspending and does no stop call: at boot no instance can be running, so
     * clearing the persisted flag is the only work.
     */
    private fun handleBootCompleted(action: String?) {
        // Defense-in-depth: guarantee startedByUser is never true at boot. The flag should
        // already be false after any clean shutdown, but an OTA mid-session or a crash could
        // leave it stale. We log and clear; we never call BoxService.start().
        Settings.startedByUser = false
        // vpnIntendedOn is logged but never acted on here, so it cannot start the service at boot.
        Log.i(TAG, "$action — VPN will NOT auto-start (user-only invariant). " +
            "Use Android Always-on VPN for boot persistence. " +
            "vpnIntendedOn=${Settings.vpnIntendedOn}")
    }
}
