package pro.dradedex.app.bg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Process
import android.util.Log
import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.database.Settings
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import pro.dradedex.app.core.intent.UserIntent
import pro.dradedex.app.observability.Law4KillContextStore
import pro.dradedex.app.service.observability.Owner
import pro.dradedex.app.service.observability.StopReason
import pro.dradedex.app.service.observability.SwitchClass
import pro.dradedex.app.util.SentryReporter

/**
 * Handles the emergency VPN teardown broadcast: stops the tunnel, clears
 * reconnect state and then kills the app's own process so the TUN is
 * guaranteed to be released.
 */
class VpnForceResetReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "VpnForceResetReceiver"

        const val ACTION_VPN_FORCE_RESET = "pro.dradedex.app.action.VPN_FORCE_RESET"

        /**
         * When true, the tunnel is still torn down but the user intent flag
         * and the session flags are left untouched and the reconnect worker
         * is not cancelled.
         */
        const val EXTRA_PRESERVE_INTENT = "extra_preserve_intent"

        /** Human-readable reason logged to telemetry. */
        const val EXTRA_REASON = "extra_reason"

        /** Single background worker guarantees only one reset executes at a time. */
        private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
            Thread(r, "DradeDex-ForceReset").apply { isDaemon = false }
        }

        /** How long to wait for the graceful stop before the process kills itself. */
        private const val GRACEFUL_STOP_TIMEOUT_MS = 1500L

        /**
         * Source label derived from both the reason string and the
         * preserveIntent flag.
         */
        internal fun resetSourceOf(reason: String, preserveIntent: Boolean): String =
            if (reason.startsWith("orphan_heal_exhausted")) "orphan_heal"
            else if (reason.startsWith("auto_escalation")) "reconnect_worker"
            else if (!preserveIntent || reason == "user_action") "user"
            else "other"

        internal fun messageForResetSource(resetSource: String): String = when (resetSource) {
            "user" -> "User invoked emergency Reset VPN action"
            "orphan_heal" -> "Orphan-heal ForceReset"
            "reconnect_worker" -> "Auto-escalation Reset VPN"
            else -> "Product ForceReset"
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_VPN_FORCE_RESET) return

        val preserveIntent = intent.getBooleanExtra(EXTRA_PRESERVE_INTENT, false)
        // When no reason is sent, the default follows preserveIntent, so resetSourceOf maps a bare
        // preserved reset to "reconnect_worker" and a bare plain reset to "user".
        val reason = intent.getStringExtra(EXTRA_REASON) ?: when {
            preserveIntent -> "auto_escalation"
            else -> "user_action"
        }

        // goAsync keeps the broadcast alive while the teardown runs on the executor thread; the
        // finally block always finishes it before the process is killed.
        val pendingResult = goAsync()
        executor.execute {
            try {
                Log.w(TAG, "Force-reset received (reason=$reason, preserveIntent=$preserveIntent) — beginning emergency teardown")

                // Telemetry is wrapped as a whole, so a failure while reporting never stops the
                // teardown steps below.
                runCatching {
                    val resetSource = resetSourceOf(reason, preserveIntent)

                    // Close the ownerless telemetry window with the
                    // force-reset end reason before the process dies.
                    runCatching {
                        if (Settings.vpnOwnerlessArmedAtMs > 0L) {
                            val endedAt = System.currentTimeMillis()
                            val armedAt = Settings.vpnOwnerlessArmedAtMs
                            // Clamped at zero so a wall clock that moved backwards never records a
                            // negative duration.
                            Settings.vpnOwnerlessLastDurationMs = (endedAt - armedAt).coerceAtLeast(0L)
                            Settings.vpnOwnerlessLastEndReason = "inv_nf2"
                            // Zeroing the armed timestamp closes the window, so a later check of
                            // vpnOwnerlessArmedAtMs > 0 will not close it a second time.
                            Settings.vpnOwnerlessArmedAtMs = 0L
                            Log.i(
                                "VpnForceResetReceiver",
                                "[FOOTPRINT_WITHOUT_OWNER_TELEMETRY] cleared reason=inv_nf2 duration_ms=${Settings.vpnOwnerlessLastDurationMs}",
                            )
                        }
                    }

                    val sentryMessage = messageForResetSource(resetSource)

                    // Record the reset in the kill-context store before the
                    // process is killed.
                    runCatching {
                        Law4KillContextStore.noteReset(reason, resetSource)
                    }
                    Sentry.captureMessage(sentryMessage) { scope ->
                        // A user reset is deliberate, so it is reported as a
                        // warning; autonomous resets are reported as errors.
                        scope.level = if (resetSource == "user") SentryLevel.WARNING else SentryLevel.ERROR
                        scope.setTag("component", "VpnForceResetReceiver")
                        scope.setTag("vpn.reset_source", resetSource)
                        // The tag value is cut to 180 characters; the full reason still goes into
                        // the extras below.
                        scope.setTag("vpn.reset_reason", reason.take(180))
                        scope.setTag("vpn.preserve_intent", preserveIntent.toString())
                        scope.setTag("vpn.intended_on", Settings.vpnIntendedOn.toString())
                        // Fingerprinting on the message alone groups every reset from the same
                        // source into one issue, whatever the reason text.
                        scope.setFingerprint(listOf(sentryMessage))
                        scope.setExtra("reason", reason)
                        scope.setExtra("preserve_intent", preserveIntent.toString())
                        scope.setExtra("vpn_session_alive", Settings.vpnSessionAlive.toString())
                        scope.setExtra(
                            "reconnect_failure_count",
                            Settings.vpnReconnectFailureCount.toString(),
                        )
                    }
                }

                // 1. Force-close the TUN.
                try {
                    // The TUN is closed before the service stop, so the tunnel is dropped even if
                    // the stop call hangs or throws.
                    BoxService.forceCloseTun("VpnForceResetReceiver/$reason")
                } catch (e: Throwable) {
                    Log.e(TAG, "forceCloseTun failed (continuing): ${e.message}")
                }

                // Clear intent and session flags (unless the intent is
                // preserved) and the failure counters.
                try {
                    // Session flags and the user intent are cleared only for a plain reset. The
                    // failure counters below are reset in both cases.
                    if (!preserveIntent) {
                        UserIntent.setOff(UserIntent.Source.UI_TAP, "VpnForceResetReceiver.userForceReset")
                        Settings.vpnSessionAlive = false
                        Settings.vpnExitedWithError = false
                        Settings.startedByUser = false
                    }
                    Settings.vpnReconnectFailureCount = 0
                    Settings.vpnReconnectFailureWindowStartedAt = 0L
                } catch (e: Throwable) {
                    Log.w(TAG, "Settings flag clear failed: ${e.message}")
                }

                if (!preserveIntent) {
                    try {
                        VpnReconnectWorker.cancel(context)
                    } catch (e: Throwable) {
                        Log.w(TAG, "VpnReconnectWorker cancel failed: ${e.message}")
                    }
                }

                // 2. Stop the service; the SIGKILL below is the final
                //    cleanup regardless of the outcome.
                try {
                    BoxService.stop(
                        Owner.LEGACY_RECEIVER,
                        StopReason.FORCE_RESET,
                        SwitchClass.KILL_SWITCH,
                        "VpnForceResetReceiver.onReceive/$reason",
                        true,
                    )
                } catch (e: Throwable) {
                    Log.w(TAG, "BoxService.stop failed: ${e.message}")
                }

                // 3. Give the graceful stop time to settle.
                Thread.sleep(GRACEFUL_STOP_TIMEOUT_MS)

                // 4. Kill our own process: when it exits, the kernel releases
                //    every FD it owns, including the TUN. Mark the kill as
                //    expected first so the next start does not treat this
                //    death as a crash.
                try {
                    // The expected-kill markers must be written before the kill, because nothing
                    // in this process runs after killProcess.
                    Settings.vpnExpectedKillReason = resetSourceOf(reason, preserveIntent)
                    Settings.vpnExpectedForceResetKill = true
                } catch (e: Throwable) {
                    Log.w(TAG, "vpnExpectedKillReason set failed: ${e.message}")
                }
                // Leave a breadcrumb for the reset.
                runCatching {
                    SentryReporter.addBreadcrumb(
                        "vpn.force_reset",
                        "SIGKILL self for guaranteed TUN release",
                        mapOf("reason" to reason, "preserve_intent" to preserveIntent.toString()),
                        SentryLevel.WARNING,
                    )
                }
                // Flush with a bounded timeout so pending events are sent
                // before the process is gone.
                runCatching { Sentry.flush(1200) }
                Log.w(TAG, "Issuing SIGKILL on self (pid=${Process.myPid()}) — guarantees VpnService teardown")
            } finally {
                runCatching { pendingResult.finish() }
                // This sits in finally, so the process is killed even when an earlier step throws
                // past its own catch.
                Process.killProcess(Process.myPid())
            }
        }
    }
}
