/*
 * Drives a Quick Settings tile that mirrors the VPN state and toggles connect or disconnect on
 * tap. While the panel is visible, onStartListening binds the service connection and collects
 * vpnConnectionManager.vpnState in tileScope. Each state is combined with the persisted
 * vpnIntendedOn flag through TileVpnStatePresentation.project to set the tile.
 * onServiceStatusChanged, called back by ServiceConnection, repaints the tile the same way. A tap
 * goes through the keyguard check to toggleService, which acts on a snapshot of the state in
 * toggleScope on the IO dispatcher. On the connect path it first picks a server with
 * resolveServer; toggleScope outlives the listening window and is only cancelled in onDestroy.
 */
package io.nekohasekai.sfa.bg

import android.app.KeyguardManager
import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.service.quicksettings.Tile
import android.util.Log
import android.widget.Toast

import dagger.hilt.android.EntryPointAccessors

import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.database.Settings
import io.sentry.android.core.SentryLogcatAdapter

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.firstOrNull

import pro.dradedex.app.di.ServiceEntryPoint
import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.util.SentryReporter

/**
 * Quick Settings tile for a one-tap connect/disconnect.
 *
 * When connecting, resolves a server to connect to:
 *   1. Use VpnConnectionManager's current server if already set in memory
 *   2. Fall back to the persisted selected server ID
 *   3. If neither, auto-select the first available online server
 */
class TileService : android.service.quicksettings.TileService(), ServiceConnection.Callback {

    companion object {
        private const val TAG = "DradeDex.Tile"

        /**
         * Request that Android asks the user to add this DradeDex tile to the
         * Quick Settings panel, using `StatusBarManager.requestAddTileService`.
         * Does nothing below Android 13.
         */
        fun requestAddTile(context: Context) {
            // requestAddTileService exists only from API 33, so older devices return before
            // touching StatusBarManager.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
            try {
                // getSystemService can yield null here, and the safe call below then skips the
                // request without logging anything.
                val statusBar = context.getSystemService(StatusBarManager::class.java)
                val component = ComponentName(context, TileService::class.java)
                val icon = Icon.createWithResource(
                    context, R.drawable.ic_dradedex_notification,
                )
                // The executor runs the result callback directly on whatever thread delivers it;
                // the result code is only logged.
                statusBar?.requestAddTileService(
                    component,
                    context.getString(R.string.app_name),
                    icon,
                    { it.run() },
                ) { result -> Log.i(TAG, "requestAddTileService result=$result") }
            } catch (e: Exception) {
                // Failures are logged as a warning and swallowed, so callers never see an
                // exception from this request.
                SentryLogcatAdapter.w(TAG, "requestAddTileService failed: ${e.message}")
            }
        }
    }

    /**
     * Lazy, so the Hilt entry point is looked up on first use, when applicationContext is
     * available.
     */
    private val entryPoint by lazy {
        EntryPointAccessors.fromApplication(
            applicationContext, ServiceEntryPoint::class.java
        )
    }

    internal val vpnConnectionManager by lazy {
        entryPoint.vpnConnectionManager()
    }

    private val serverRepository by lazy {
        entryPoint.serverRepository()
    }

    /**
     * The service acts as both context and callback, and status changes arrive in
     * onServiceStatusChanged; connect and disconnect are paired in onStartListening and
     * onStopListening.
     */
    private val connection = ServiceConnection(this, this)

    /**
     * Non-null only between onStartListening and onStopListening.
     */
    private var tileScope: CoroutineScope? = null

    /**
     * Created on the first toggle and reused afterwards, so several taps share one scope.
     */
    private var toggleScope: CoroutineScope? = null

    override fun onTileAdded() {
        super.onTileAdded()
        Log.i(TAG, "onTileAdded — initialising tile state")

        // qsTile can be null, in which case nothing is written.
        qsTile?.apply {
            // Always set a non-empty label.
            label = getString(R.string.app_name)
            state = Tile.STATE_INACTIVE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Tile subtitles exist only from API 29, so this check recurs wherever the
                // subtitle is set.
                subtitle = "Tap to connect"
            }
            updateTile()
        }
    }

    override fun onServiceStatusChanged(status: Status) {
        qsTile?.apply {
            // Project from the user-intended flag, not only the live session.
            val intendedOn = runCatching { Settings.vpnIntendedOn }.getOrDefault(false)
            val projection = TileVpnStatePresentation.project(
                vpnConnectionManager.vpnState.value,
                intendedOn,
            )
            label = getString(R.string.app_name)
            state = projection.tileState
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                subtitle = projection.subtitle
            }
            // The manager may still report Disconnected while the service reports Started. For
            // example, Disconnected plus Status.Started forces STATE_ACTIVE with the subtitle
            // "Connected", overriding the projection.
            if (vpnConnectionManager.vpnState.value is VpnState.Disconnected &&
                status == Status.Started
            ) {
                state = Tile.STATE_ACTIVE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    subtitle = "Connected"
                }
            }
            updateTile()
        }
    }

    override fun onStartListening() {
        super.onStartListening()
        Log.d(TAG, "onStartListening")

        // Binding happens before the collector starts, so status callbacks and state updates both
        // feed the tile while it is visible.
        connection.connect()

        val handler = CoroutineExceptionHandler { _, throwable ->
            SentryLogcatAdapter.e(TAG, "Unhandled exception in TileService scope", throwable)
            SentryReporter.captureException(throwable, "TileService")
        }
        // SupervisorJob keeps one failed child from cancelling the scope, and the handler logs and
        // reports any uncaught error.
        tileScope = CoroutineScope(SupervisorJob() + Dispatchers.Main + handler)
        tileScope?.launch {
            // Collection runs until onStopListening cancels tileScope, and each emitted state
            // repaints the tile on the main thread.
            vpnConnectionManager.vpnState.collect { state ->
                qsTile?.apply {
                    // Ensure the label is always non-empty.
                    label = getString(R.string.app_name)

                    // Intended truth, not the live session (see onServiceStatusChanged).
                    val intendedOn = runCatching { Settings.vpnIntendedOn }.getOrDefault(false)
                    val projection = TileVpnStatePresentation.project(state, intendedOn)
                    this.state = projection.tileState

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        subtitle = projection.subtitle
                    }

                    updateTile()
                }
            }
        }
    }

    override fun onStopListening() {
        // The collector is cancelled before unbinding, so it stops writing to the tile first.
        tileScope?.cancel()
        tileScope = null
        connection.disconnect()
        super.onStopListening()
    }

    override fun onDestroy() {
        // Cancelling here aborts any connect or disconnect still running from a tap.
        toggleScope?.cancel()
        toggleScope = null
        super.onDestroy()
    }

    override fun onClick() {
        // On a locked device, ask the user to unlock first and toggle afterwards.
        val keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        // On a locked screen, the toggle runs only after the user unlocks.
        if (keyguardManager.isKeyguardLocked) {
            unlockAndRun {
                toggleService()
            }
        } else {
            toggleService()
        }
    }

    private fun toggleService() {
        val coroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
            SentryLogcatAdapter.e(TAG, "Unhandled exception in TileService toggle", throwable)
            SentryReporter.captureException(throwable, "TileService", mapOf("entry_point" to "tile"))
        }
        // Toggles run in their own scope, kept across onStopListening so closing the panel does not
        // abort a connect; it is cancelled in onDestroy.
        val scope = toggleScope ?: CoroutineScope(SupervisorJob() + Dispatchers.Main + coroutineExceptionHandler).also {
            toggleScope = it
        }

        // The state is sampled on the main thread before the launch, and the branch below uses
        // this snapshot even if the state changes before the coroutine starts.
        val currentState = vpnConnectionManager.vpnState.value
        Log.i(TAG, "Tile toggled, state=${currentState::class.simpleName}")

        // The connection calls and server lookup run on IO, not on the main thread.
        scope.launch(Dispatchers.IO) {
            try {
                when (currentState) {
                    is VpnState.Connected,
                    is VpnState.Connecting,
                    is VpnState.Reconnecting -> {
                        vpnConnectionManager.disconnect()
                    }

                    is VpnState.Disconnecting -> {
                        // A Disconnecting state is force-ended only when the manager judges it
                        // stuck; otherwise the tap does nothing.
                        if (vpnConnectionManager.isStuckInTransition()) {
                            SentryLogcatAdapter.w(TAG, "Tile: force-killing stuck Disconnecting state!")
                            vpnConnectionManager.forceDisconnectUserOff()
                            // Leave it off - don't re-connect when user has the tile off.
                        } else {
                            Log.d(TAG, "Tile: already disconnecting, waiting...")
                        }
                    }

                    is VpnState.Disconnected,
                    is VpnState.Error -> {
                        // Resolve which server to connect to
                        val resolvedServer = resolveServer()
                        // Null means every step in resolveServer failed, so the tap is reported, a
                        // toast is shown and no connect is attempted.
                        if (resolvedServer == null) {
                            SentryLogcatAdapter.e(TAG, "No server available -- cannot connect from tile")
                            SentryReporter.captureMessage(
                                "Tile connect aborted: no server available",
                                "TileService",
                                mapOf("entry_point" to "tile"),
                            )
                            showTileErrorToast("No server available. Please open DradeDex and sign in.")
                            return@launch
                        }

                        // Ensure currentServer is set (may have been resolved from persisted ID)
                        vpnConnectionManager.setCurrentServer(resolvedServer)

                        // Tile tap is an explicit user "Connect": lift the user-off latch.
                        vpnConnectionManager.clearUserOffLatch("tile_connect")

                        val result = vpnConnectionManager.connect(resolvedServer)
                        // connect reports failure through its Result rather than by throwing, and
                        // a null message becomes "unknown error".
                        if (result.isFailure) {
                            val error = result.exceptionOrNull()?.message ?: "unknown error"
                            SentryLogcatAdapter.e(TAG, "Tile connect failed: $error")
                            SentryReporter.captureMessage(
                                "Tile connect failed: $error",
                                "TileService",
                                mapOf("entry_point" to "tile", "server" to resolvedServer.name),
                            )
                            showTileErrorToast("Connection failed: $error")
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that cancelling toggleScope ends the coroutine
                // instead of showing an error toast.
                throw e
            } catch (e: Exception) {
                // Any other exception is logged, reported and shown, and a null message falls back
                // to "connection failed" in the toast.
                val message = "Tile toggle failed: ${e.message}"
                SentryLogcatAdapter.e(TAG, message, e)
                SentryReporter.captureException(e, "TileService", mapOf("entry_point" to "tile"))
                showTileErrorToast("DradeDex: ${e.message ?: "connection failed"}")
            }
        }
    }

    internal fun showTileErrorToast(message: String) {
        try {
            // Callers run on the IO dispatcher, so the toast is posted to the main looper, which
            // Toast needs.
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.w(TAG, "showTileErrorToast failed: ${e.message}")
        }
    }

    /**
     * Resolve the server to connect to from the tile.
     *
     * Order of precedence:
     *   1. VpnConnectionManager's current server -- already set in memory (e.g. user was using the app)
     *   2. Persisted selected server ID
     *   3. Auto-select the first available online server from the server list
     */
    internal suspend fun resolveServer(): Server? {
        // The persisted ID is read first because step 1 also uses it to set the auto-geo flag.
        val persistedServerId = serverRepository.getSelectedServerId()

        // 1. Check in-memory current server
        val inMemoryServer = vpnConnectionManager.currentServer.value
        if (inMemoryServer != null) {
            Log.d(TAG, "Using currentServer: ${inMemoryServer.name} (${inMemoryServer.countryCode})")

            // Sync auto-geo flag: if the persisted ID indicates auto mode, ensure it's set
            val isAutoMode = persistedServerId == null || persistedServerId == "auto"
            vpnConnectionManager.setAutoGeo(isAutoMode)

            return inMemoryServer
        }

        // 2. Check persisted server ID
        if (persistedServerId != null && persistedServerId != "auto") {
            val persisted = serverRepository.getServer(persistedServerId)
            if (persisted != null) {
                Log.i(TAG, "Using persisted server: ${persisted.name} (${persisted.countryCode})")
                vpnConnectionManager.setAutoGeo(false)
                return persisted
            }
        }

        // 3. Auto-select: get the first available online server from the cached list.
        Log.d(TAG, "No server selected, auto-selecting...")
        // Auto-geo is set to true before any lookup and stays true even if this method ends up
        // returning null.
        vpnConnectionManager.setAutoGeo(true)

        // Only the first emission of getServers is awaited, for up to 3000 ms; a timeout or an
        // empty flow gives null. The pick is the first online server in list order.
        val cachedServers = withTimeoutOrNull(3000) {
            serverRepository.getServers().firstOrNull()
        }
        if (cachedServers != null) {
            val bestOnline = cachedServers.firstOrNull { it.online }
            if (bestOnline != null) {
                Log.i(TAG, "Auto-selected (cache): ${bestOnline.name} (${bestOnline.countryCode})")
                return bestOnline
            }
        }

        // 4. Last resort: fetch from API
        val freshServers = withTimeoutOrNull(5000) {
            serverRepository.refreshServers()
        }?.getOrNull()
        if (freshServers != null) {
            val bestOnline = freshServers.firstOrNull { it.online }
            if (bestOnline != null) {
                Log.i(TAG, "Auto-selected (API): ${bestOnline.name} (${bestOnline.countryCode})")
                return bestOnline
            }
        }

        // Reached when neither the cached list nor the refreshed list holds an online server.
        return null
    }
}
