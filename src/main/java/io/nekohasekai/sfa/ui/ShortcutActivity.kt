package io.nekohasekai.sfa.ui

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import dagger.hilt.android.EntryPointAccessors

import io.nekohasekai.sfa.R

import io.sentry.android.core.SentryLogcatAdapter

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.firstOrNull

import pro.dradedex.app.di.ServiceEntryPoint
import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.domain.repository.ServerRepository
import pro.dradedex.app.service.VpnConnectionManager
import pro.dradedex.app.util.SentryReporter

/**
 * Activity launched by the home-screen "quick toggle" shortcut.
 *
 * Lifecycle:
 *
 *   1. Acquire the Hilt entry point to reach the
 *      [VpnConnectionManager] and [ServerRepository].
 *   2. Run an async coroutine (IO dispatcher) that calls either
 *      `connect` or `disconnect` on the manager.
 *   3. `finish()` immediately. The connection work is asynchronous,
 *      so the activity does not wait for it to complete.
 *
 * Failures are surfaced via a Toast on the application context so
 * the user sees something even though there's no UI.
 */
class ShortcutActivity : Activity() {
    companion object {
        private const val TAG = "DradeDex.Shortcut"
    }

    /**
     * The entry point is resolved lazily, so the CREATE_SHORTCUT path never touches the Hilt
     * graph.
     */
    private val entryPoint: ServiceEntryPoint by lazy {
        EntryPointAccessors.fromApplication(
            applicationContext,
            ServiceEntryPoint::class.java
        )
    }

    private val vpnConnectionManager: VpnConnectionManager by lazy { entryPoint.vpnConnectionManager() }

    private val serverRepository: ServerRepository by lazy { entryPoint.serverRepository() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // `CREATE_SHORTCUT` is a system intent that asks us to
        // return a configured `ShortcutInfo` to the launcher. The
        // launcher then registers our pinned shortcut, which will
        // later launch us with `MAIN` (no extras). We MUST NOT run
        // any side effects on this code path — the user is just
        // configuring the shortcut, not tapping it.
        if (intent.action == Intent.ACTION_CREATE_SHORTCUT) {
            val launcher = this
            // Only the result intent is returned here. The id "toggle" must match the id passed to
            // reportShortcutUsed.
            val intent = ShortcutManagerCompat.createShortcutResultIntent(
                launcher,
                ShortcutInfoCompat.Builder(launcher, "toggle")
                    .setIntent(
                        Intent(launcher, ShortcutActivity::class.java)
                            .setAction(Intent.ACTION_MAIN)
                    )
                    .setIcon(IconCompat.createWithResource(launcher, R.mipmap.ic_launcher))
                    .setShortLabel(getString(R.string.quick_toggle))
                    .build()
            )
            setResult(RESULT_OK, intent)
            finish()
            return
        }

        // On locked screens, ask the system to dismiss the keyguard
        // and only toggle the VPN once it has been dismissed.
        val km = ContextCompat.getSystemService(this, KeyguardManager::class.java)
        if (km != null && km.isKeyguardLocked) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                km.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
                    // Only a successful dismiss starts the toggle. Cancel and error leave the VPN
                    // state unchanged.
                    override fun onDismissSucceeded() { super.onDismissSucceeded(); startToggleWork(); finish() }
                    override fun onDismissCancelled() { super.onDismissCancelled(); finish() }
                    override fun onDismissError() { super.onDismissError(); finish() }
                })
                // finish() runs from the callback once the dismiss has ended, and the toggle also
                // runs from the callback.
                return
            }
            finish()
            return
        }

        startToggleWork()
        finish()
    }

    /**
     * Extracted so both the immediate path and the KeyguardDismiss
     * callback can trigger the same coroutine, which connects or
     * disconnects the VPN.
     */
    private fun startToggleWork() {
        // reportShortcutUsed requires API 25 (N_MR1); older devices skip the usage report.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ContextCompat
                .getSystemService(this, ShortcutManager::class.java)
                ?.reportShortcutUsed("toggle")
        }

        // The application context is captured because the activity is finished before the
        // coroutine ends, and the toast needs a context that outlives it.
        val appCtx = applicationContext
        // The scope is not tied to the activity lifecycle, so the work outlives finish().
        // SupervisorJob keeps one failure from cancelling the scope, and the handler logs anything
        // that escapes the try below.
        val scope = CoroutineScope(
            SupervisorJob()
                + Dispatchers.IO
                + CoroutineExceptionHandler { _, exception ->
                    SentryLogcatAdapter.e(TAG, "Unhandled exception in ShortcutActivity", exception)
                    SentryReporter.captureException(exception, "ShortcutActivity", mapOf("entry_point" to "shortcut"))
                }
        )
        scope.launch {
            try {
                toggleVpn()
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "Shortcut toggle failed: ${e.message}", e)
                SentryReporter.captureException(e, "ShortcutActivity", mapOf("entry_point" to "shortcut"))
                showToast(appCtx, "DradeDex: ${e.message ?: "connection failed"}")
            }
        }
    }

    private suspend fun toggleVpn() {
        // The state is read once; the branch acts on this snapshot even if the state changes while
        // the coroutine runs.
        val state = vpnConnectionManager.vpnState.value
        Log.i(TAG, "Shortcut toggled, state=${state::class.java.simpleName}")
        when (state) {
            is VpnState.Connected,
            is VpnState.Connecting,
            is VpnState.Reconnecting -> {
                vpnConnectionManager.disconnect()
            }

            is VpnState.Disconnecting -> {
                // If the transition is stuck, use force-disconnect
                // instead of waiting on the graceful one.
                if (vpnConnectionManager.isStuckInTransition()) {
                    SentryLogcatAdapter.w(TAG, "Shortcut: force-killing stuck Disconnecting state")
                    vpnConnectionManager.forceDisconnectUserOff()
                    return
                }
                Log.d(TAG, "Shortcut: already disconnecting, waiting...")
                return
            }

            is VpnState.Disconnected,
            is VpnState.Error -> {
                // Resolve server in three tiers:
                //   1. VpnConnectionManager.currentServer — set by any
                //      recent connect flow.
                //   2. The server id persisted in ServerRepository.
                //   3. Auto-select the first online server from the
                //      repository cache or a refresh.
                val server = resolveServer()

                if (server == null) {
                    SentryLogcatAdapter.e(TAG, "No server available — cannot connect from shortcut")
                    SentryReporter.captureMessage(
                        "Shortcut connect aborted: no server available",
                        "ShortcutActivity",
                        mapOf("entry_point" to "shortcut")
                    )
                    val appCtx = applicationContext
                    showToast(appCtx, "No server available. Please open DradeDex and sign in.")
                    return
                }

                // The server is stored and the user-off latch is cleared before connect, so the
                // manager sees this as a user-initiated connect for this server.
                vpnConnectionManager.setCurrentServer(server)
                vpnConnectionManager.clearUserOffLatch("shortcut_connect")
                val result = vpnConnectionManager.connect(server)
                if (result.isFailure) {
                    val msg = result.exceptionOrNull()?.message ?: "unknown error"
                    SentryLogcatAdapter.e(TAG, "Shortcut connect failed: $msg")
                    SentryReporter.captureMessage(
                        "Shortcut connect failed: $msg",
                        "ShortcutActivity",
                        mapOf(
                            "entry_point" to "shortcut",
                            "server" to server.name
                        )
                    )
                    val appCtx = applicationContext
                    showToast(appCtx, "Connection failed: $msg")
                }
            }
        }
    }

    /**
     * Three-tier server resolution with auto-geo fallback.
     *
     * @return a Server to connect to, or null if nothing is available.
     */
    private suspend fun resolveServer(): Server? {
        // Persisted selection; also decides whether auto-geo is on
        val selectedId = serverRepository.getSelectedServerId()

        // Tier 1: check VpnConnectionManager state
        val cached = vpnConnectionManager.currentServer.value
        if (cached != null) {
            Log.d(TAG, "Using currentServer: ${cached.name} (${cached.countryCode})")
            // Tier 1 keeps auto-geo on whenever the persisted selection is absent or "auto", even
            // though the server itself came from the manager.
            vpnConnectionManager.setAutoGeo(selectedId == null || selectedId == "auto")
            return cached
        }

        // Tier 2: resolve the persisted selection from repository
        if (selectedId != null && selectedId != "auto") {
            val server = serverRepository.getServer(selectedId)
            if (server != null) {
                Log.i(TAG, "Using persisted server: ${server.name} (${server.countryCode})")
                // An explicit persisted choice turns auto-geo off, so the manager sticks to this
                // server.
                vpnConnectionManager.setAutoGeo(false)
                return server
            }
        }

        // Tier 3: no persisted selection → auto-select first online
        // server. Prefer cached list (instant) but fall back to a
        // network refresh if cache is empty or all offline.
        Log.d(TAG, "No server selected, auto-selecting...")
        // Set before either lookup, so auto-geo stays on even when the method then returns null.
        vpnConnectionManager.setAutoGeo(true)

        // First try cache (fast path, no network round-trip)
        val cachedList = withTimeoutOrNull(3000) {
            serverRepository.getServers().firstOrNull()
        }
        // This picks the first online entry in repository order, so list order decides the
        // auto-selected server. An empty list, or one with every server offline, falls through to
        // the refresh.
        val cachedOnline = cachedList?.firstOrNull { it.online }
        if (cachedOnline != null) {
            Log.i(TAG, "Auto-selected (cache): ${cachedOnline.name} (${cachedOnline.countryCode})")
            return cachedOnline
        }

        // Fall back to network refresh
        val refreshed = withTimeoutOrNull(5000) {
            serverRepository.refreshServers()
        }
        val onlineServer = refreshed?.getOrNull()?.firstOrNull { it.online }
        if (onlineServer != null) {
            Log.i(TAG, "Auto-selected (API): ${onlineServer.name} (${onlineServer.countryCode})")
        }
        return onlineServer
    }

    /**
     * Post a Toast back to the UI thread (via the application context)
     * since `ShortcutActivity` finishes immediately and cannot host
     * one itself.
     */
    private fun showToast(ctx: Context, message: String) {
        try {
            // Posting to the main looper lets callers on the IO dispatcher show a Toast, which
            // needs a Looper thread.
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(ctx, message, Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.w(TAG, "showToast failed: ${e.message}")
        }
    }
}
