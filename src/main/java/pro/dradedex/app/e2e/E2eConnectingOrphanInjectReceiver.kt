package pro.dradedex.app.e2e

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dagger.hilt.android.EntryPointAccessors
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import io.nekohasekai.sfa.BuildConfig
import pro.dradedex.app.di.ServiceEntryPoint
import pro.dradedex.app.service.VpnConnectionManager

/**
 * Debug-only broadcast receiver that asks [VpnConnectionManager] to report a
 * CONNECTING-orphan TUN, then logs [INJECT_MARKER] with the given reason.
 *
 * Usage from emulator:
 * ```
 * adb shell am broadcast \
 *     -a pro.dradedex.app.action.E2E_INJECT_CONNECTING_ORPHAN \
 *     --es extra_reason e2e_inject/connecting_orphan
 * ```
 */
class E2eConnectingOrphanInjectReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "DradeDex.E2eOrphanInject"
        const val ACTION_INJECT_CONNECTING_ORPHAN =
            "pro.dradedex.app.action.E2E_INJECT_CONNECTING_ORPHAN"
        const val EXTRA_REASON = "extra_reason"

        /** Marker written to logcat after a successful inject. */
        const val INJECT_MARKER = "[E2E_INJECT_CONNECTING_ORPHAN]"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Other actions are ignored so that only the inject action does anything.
        if (intent.action != ACTION_INJECT_CONNECTING_ORPHAN) return

        // Hard debug-only guard. Release builds MUST be inert.
        if (!BuildConfig.DEBUG) {
            SentryLogcatAdapter.w(TAG, "inject refused: not a debug build")
            return
        }

        // A missing extra falls back to the default reason, so the marker line always carries a
        // reason.
        val reason = intent.getStringExtra(EXTRA_REASON)
            ?: "e2e_inject/connecting_orphan"

        // goAsync keeps the broadcast alive after onReceive returns, so the work can finish on
        // another thread; the receiver must call finish exactly once.
        val pending = goAsync()
        // The blocking inject call runs on its own worker thread, off the main thread.
        Thread({
            try {
                // Hilt cannot inject into a manifest-declared BroadcastReceiver here, so the
                // manager is fetched through the entry point from the application context.
                val entry = EntryPointAccessors.fromApplication(
                    context.applicationContext,
                    ServiceEntryPoint::class.java
                )
                val vpnManager: VpnConnectionManager = entry.vpnConnectionManager()

                runBlocking(Dispatchers.IO) {
                    vpnManager.reportConnectingOrphanTunStuck(reason)
                }
                // The marker is logged only after the inject returns without throwing, so a test
                // that waits for it sees a completed inject.
                SentryLogcatAdapter.e(TAG, "$INJECT_MARKER reason=$reason")
            } catch (t: Throwable) {
                // Every Throwable is caught so a failure is logged instead of crashing the worker
                // thread.
                SentryLogcatAdapter.e(TAG, "inject failed: ${t.message}", t)
            } finally {
                // goAsync() requires finish(), also on exception paths.
                try {
                    // Errors from finish are swallowed so the finally block cannot throw out of
                    // the worker thread.
                    pending.finish()
                } catch (_: Throwable) {
                }
            }
        }, "DradeDex-E2eOrphanInject").start()
    }
}
