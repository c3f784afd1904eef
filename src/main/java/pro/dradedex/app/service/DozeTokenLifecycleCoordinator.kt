/*
 * Listens for the system's device-idle (Doze) broadcast and acts on each change. On entering idle
 * it may refresh the auth token before sleep. On leaving idle it refreshes a near-expired token,
 * then rebinds the tunnel's data plane to the active network. Work after the broadcast runs on the
 * given scope on the IO dispatcher, so the receiver returns at once. Host supplies VPN state,
 * network lookup, DNS readiness and data-plane recovery hooks. The other collaborators handle
 * token expiry, refresh, credentials and alarm scheduling. register must be called before any
 * change is seen, and unregister also cancels a pending deferred recovery.
 */
package pro.dradedex.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Network
import android.os.Build
import android.os.PowerManager
import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import pro.dradedex.app.data.local.SecureStorage
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.domain.repository.AuthRepository

class DozeTokenLifecycleCoordinator(
    private val context: Context,
    private val scope: CoroutineScope,
    private val secureStorage: SecureStorage,
    private val authRepository: AuthRepository,
    private val authServiceProvider: LibboxAuthServiceProvider,
    private val credentialManager: VpnCredentialManager,
    private val tokenRefreshAlarm: TokenRefreshAlarmManager,
    private val tunOwnershipSupervisor: TunOwnershipSupervisor,
    private val host: Host,
) {
    /**
     * Callbacks into the tunnel owner. Exit handling calls clearDataPlaneProofOnDozeWake, then
     * getActiveNetwork and waitDnsReady. It then either calls
     * armDeferredDozeWakeDataPlaneRecovery, or calls notifyNetworkChanged, dispatchDozeWakeRebind
     * and revalidateDataPlaneAfterDozeWake in that order.
     */
    interface Host {
        fun vpnState(): VpnState

        /**
         * A false result is treated the same as having no network: exit handling arms deferred
         * recovery instead of rebinding.
         */
        suspend fun waitDnsReady(
            network: Network?,
            maxWaitMs: Long,
        ): Boolean

        fun getActiveNetwork(): Network?

        /** Friendly interface name for a Network, used for log lines. */
        fun interfaceName(network: Network): String?

        fun notifyNetworkChanged(network: Network)

        fun dispatchDozeWakeRebind()

        suspend fun revalidateDataPlaneAfterDozeWake(): Boolean

        fun clearDataPlaneProofOnDozeWake()

        fun cancelDeferredDozeWakeDataPlaneRecovery()

        fun armDeferredDozeWakeDataPlaneRecovery(reason: String)
    }

    private val tag = "DradeDex.DozeToken"

    /**
     * Checked by register and unregister so repeat calls return early; volatile so a value written
     * on one thread is seen on another.
     */
    @Volatile
    private var registered = false

    private val receiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                ctx: Context,
                intent: Intent,
            ) {
                // Device-idle mode and its broadcast exist only from API 23, so older devices
                // ignore the intent.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
                if (intent.action != PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED) return

                val powerManager = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
                // The mode is read from PowerManager at handling time, not from the intent, so a
                // late broadcast acts on whatever mode holds now.
                if (powerManager.isDeviceIdleMode) {
                    onDozeEnter()
                } else {
                    onDozeExit()
                }
            }
        }

    fun register() {
        if (registered || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        try {
            val filter = IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
            // From API 33 a runtime receiver must declare its export state; NOT_EXPORTED limits it
            // to broadcasts from the system or this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(receiver, filter)
            }
            // Set only after registerReceiver returns, so a failed registration leaves register
            // free to try again.
            registered = true
            Log.d(tag, "[DOZE] Registered Doze exit listener for token refresh")
        } catch (e: Exception) {
            SentryLogcatAdapter.w(tag, "[DOZE] Failed to register Doze receiver: ${e.message}")
        }
    }

    fun unregister() {
        if (!registered) return
        // Deferred recovery is cancelled before unregistering, even if unregisterReceiver then
        // throws.
        host.cancelDeferredDozeWakeDataPlaneRecovery()
        try {
            context.unregisterReceiver(receiver)
            // If unregisterReceiver throws, registered stays true, so a later register call
            // returns early.
            registered = false
            Log.d(tag, "[DOZE] Unregistered Doze exit listener")
        } catch (e: Exception) {
            SentryLogcatAdapter.w(tag, "[DOZE] Failed to unregister Doze receiver: ${e.message}")
        }
    }

    private fun onDozeEnter() {
        Log.d(tag, DOZE_ENTER_LOG)

        // Cancels any deferred wake recovery so it does not fire while the device sleeps.
        host.cancelDeferredDozeWakeDataPlaneRecovery()

        try {
            // The snapshot is only logged; catching Throwable keeps a failure here from stopping
            // the token check.
            val snap = tunOwnershipSupervisor.snapshot("doze_enter")
            Log.i(tag, "[DOZE][TUN-OWNER] ts=${System.currentTimeMillis()} ${snap.summary()}")
        } catch (t: Throwable) {
            SentryLogcatAdapter.w(tag, "[DOZE][TUN-OWNER] failed to snapshot enter: ${t.message}")
        }

        scope.launch(Dispatchers.IO) {
            try {
                val state = host.vpnState()
                // Token work runs only while Connected or Reconnecting; every other state skips
                // it.
                if (state !is VpnState.Connected && state !is VpnState.Reconnecting) {
                    Log.d(tag, "[DOZE-ENTER] Not connected (state=${state::class.java.simpleName}), skipping")
                    return@launch
                }

                val expiresAt = secureStorage.tokenExpiresAt
                val remainingMs = expiresAt - System.currentTimeMillis()

                // Pre-refresh runs when under four hours remain. An expiry 3h ahead gives
                // remainingMs 10_800_000, below 14_400_000, so it refreshes; 5h ahead skips. An
                // expiry already past gives a negative value and also refreshes.
                if (remainingMs >= 4 * 60 * 60 * 1000L) {
                    Log.d(tag, "[DOZE-ENTER] Token OK (${remainingMs / 1000 / 60}min left), no pre-refresh needed")
                    return@launch
                }

                SentryLogcatAdapter.w(tag, "[DOZE-ENTER] Token has ${remainingMs / 1000 / 60}min left (<60min), pre-refreshing")
                val refreshResult = authRepository.refreshToken()
                if (refreshResult.isSuccess) {
                    Log.i(tag, "[DOZE-ENTER] Token pre-refreshed before sleep")
                    // If the new token cannot be synced into the auth service, the provider is
                    // invalidated rather than left holding old credentials.
                    if (authServiceProvider.refreshCredentials()) {
                        Log.d(tag, "[DOZE-ENTER] AuthService credentials synced")
                    } else {
                        authServiceProvider.invalidate()
                    }
                    // The refresh alarm is rescheduled only after a successful refresh.
                    tokenRefreshAlarm.scheduleRefresh()
                }
                // A failed pre-refresh is only logged; unlike exit handling, no retry alarm is
                // scheduled.
                refreshResult.exceptionOrNull()?.let { e ->
                    SentryLogcatAdapter.w(tag, "[DOZE-ENTER] Pre-refresh failed (non-fatal): ${e.message}")
                }
            } catch (e: Exception) {
                SentryLogcatAdapter.w(tag, "[DOZE-ENTER] Pre-refresh check failed: ${e.message}")
            }
        }
    }

    private fun onDozeExit() {
        Log.d(tag, "[DOZE] Device exited Doze mode — checking token + proactive QUIC rebind")

        try {
            val snap = tunOwnershipSupervisor.snapshot("doze_exit")
            Log.i(tag, "[DOZE][TUN-OWNER] ts=${System.currentTimeMillis()} ${snap.summary()}")
        } catch (t: Throwable) {
            SentryLogcatAdapter.w(tag, "[DOZE][TUN-OWNER] failed to snapshot exit: ${t.message}")
        }

        scope.launch(Dispatchers.IO) {
            try {
                val state = host.vpnState()
                if (state !is VpnState.Connected && state !is VpnState.Reconnecting) {
                    return@launch
                }

                // Turns false only when a refresh is attempted and fails.
                var tokenOk = true
                val expiresAt = secureStorage.tokenExpiresAt
                val remainingMs = expiresAt - System.currentTimeMillis()
                val tokenExpired = remainingMs <= 0

                // The wake threshold is five minutes (300_000 ms). With 120s left it refreshes;
                // with 10 minutes left it goes straight to the rebind.
                if (remainingMs < 5 * 60 * 1000L) {
                    SentryLogcatAdapter.w(tag, "[DOZE-EXIT] Token expired or expiring (${remainingMs / 1000}s left), refreshing NOW")
                    val refreshResult = authRepository.refreshToken()
                    if (refreshResult.isSuccess) {
                        Log.i(tag, "[DOZE-EXIT] Token refreshed after wake")
                        if (authServiceProvider.refreshCredentials()) {
                            Log.d(tag, "[DOZE-EXIT] AuthService credentials synced")
                        } else {
                            authServiceProvider.invalidate()
                        }
                        // After a new token, VPN credentials are fetched again for the current
                        // server; with no current server this is skipped.
                        val currentServerId = credentialManager.currentServerId.value
                        if (currentServerId != null) {
                            credentialManager.fetchCredentials(currentServerId)
                            Log.d(tag, "[DOZE-EXIT] VPN credentials re-generated")
                        }
                        tokenRefreshAlarm.scheduleRefresh()
                    }
                    refreshResult.exceptionOrNull()?.let { e ->
                        SentryLogcatAdapter.e(tag, "[DOZE-EXIT] Token refresh failed: ${e.message}")
                        tokenOk = false
                        // On failure a retry alarm is scheduled in place of the normal refresh
                        // alarm.
                        tokenRefreshAlarm.scheduleRetry()
                    }
                } else {
                    Log.d(tag, "[DOZE-EXIT] Token OK (${remainingMs / 1000 / 60}min left)")
                }

                // The rebind is skipped only when the refresh failed and the token had already
                // expired. With 60s left and a failed refresh, the rebind still goes ahead.
                if (!tokenOk && tokenExpired) {
                    SentryLogcatAdapter.w(
                        tag,
                        "[DOZE-EXIT] Skipping QUIC rebind — token expired and refresh failed. " +
                            "Waiting for handleAuthFailedError recovery.",
                    )
                    return@launch
                }

                // Reconnecting gets the token refresh above but no rebind.
                if (state !is VpnState.Connected) return@launch
                try {
                    // The earlier data-plane proof is cleared before any network check, on every
                    // path that reaches the rebind.
                    host.clearDataPlaneProofOnDozeWake()
                    val activeNet = host.getActiveNetwork()
                    // Waits up to ten seconds. The result is checked even when the network is
                    // null, but the null case decides the reason below.
                    val dnsReadiness =
                        host.waitDnsReady(
                            activeNet,
                            maxWaitMs = 10_000L,
                        )
                    if (activeNet == null || !dnsReadiness) {
                        // A missing network is reported ahead of DNS state, so when both fail the
                        // reason is no_active_network.
                        val reason = if (activeNet == null) "no_active_network" else "dns_not_ready"
                        SentryLogcatAdapter.w(
                            tag,
                            "[DOZE-EXIT] No validated network for rebind " +
                                "(active=${activeNet != null} dnsReady=$dnsReadiness) — " +
                                "arming deferred wake recovery ($reason)",
                        )
                        host.armDeferredDozeWakeDataPlaneRecovery(reason)
                    } else {
                        Log.i(tag, "[DOZE-EXIT] Proactive QUIC rebind to ${host.interfaceName(activeNet)}")
                        // The network change is announced before the rebind dispatch and
                        // revalidation, which follow on that same network.
                        host.notifyNetworkChanged(activeNet)
                        host.dispatchDozeWakeRebind()
                        val revalidated = host.revalidateDataPlaneAfterDozeWake()
                        if (revalidated) {
                            Log.i(tag, "[DOZE-EXIT] Data-plane revalidated after wake")
                        } else {
                            SentryLogcatAdapter.w(
                                tag,
                                "[DOZE-EXIT] Data-plane revalidate failed after wake — arming deferred Layer B recovery",
                            )
                            // A failed revalidation is handed to deferred recovery instead of
                            // being retried here.
                            host.armDeferredDozeWakeDataPlaneRecovery("revalidate_failed")
                        }
                    }
                } catch (e: Exception) {
                    SentryLogcatAdapter.w(tag, "[DOZE-EXIT] Proactive QUIC rebind failed: ${e.message}")
                    // Clearing is repeated because the exception may come after the network change
                    // was announced; a failure here must not stop recovery from being armed below.
                    try {
                        host.clearDataPlaneProofOnDozeWake()
                    } catch (clearError: Exception) {
                        // Best-effort cleanup; a failure here is ignored.
                    }
                    host.armDeferredDozeWakeDataPlaneRecovery("rebind_exception")
                }
            } catch (e: Exception) {
                // Catches errors from the token stage, and from arming recovery inside the inner
                // catch, so nothing escapes the coroutine.
                SentryLogcatAdapter.w(tag, "[DOZE-EXIT] Token check / rebind failed: ${e.message}")
            }
        }
    }

    companion object {
        /**
         * Log line emitted on Doze ENTER.
         */
        const val DOZE_ENTER_LOG = "[DOZE] Device entering Doze mode — pre-emptive token refresh check"
    }
}
