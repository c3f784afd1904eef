package pro.dradedex.app.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.PowerManager
import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.dradedex.app.util.SentryReporter

/**
 * NetworkRecoveryManager -- manages network loss detection and WakeLock-based recovery.
 *
 * Three modes:
 * 1. PERMANENT CALLBACK: Always running while VPN is connected. Sets networkAvailable flag.
 * 2. RECOVERY MODE (awaitingRecovery): After real network loss. WakeLock held, waits for network.
 * 3. AUTO-RECONNECT MODE (awaitingAutoReconnect): Waits for a validated physical network.
 *    No timeout -- waits indefinitely for network so Mullvad-style auto-connect always fires.
 */
class NetworkRecoveryManager(
    private val context: Context,
    private val scope: CoroutineScope,
    private val listener: Listener,
) {
    interface Listener {
        fun onNetworkRecovered(network: Network)
        fun onAutoReconnectNetworkAvailable(network: Network)
        fun onRecoveryTimeout()
        fun onNetworkLostWhileConnected()
        fun onNetworkAvailableWhileConnected(network: Network)
        fun onRecoveryNotNeeded()

        /**
         * Called from the auto-reconnect safety-net timer before firing a retry.
         * Defaults to `true`.
         */
        fun shouldFireAutoReconnect(): Boolean = true

        /**
         * Called when the transport of the validated network changes (e.g. Wi-Fi -> Cellular).
         */
        fun onTransportChanged(network: Network)
    }

    private val connectivityManager by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    // Auto-reconnect state
    private var autoReconnectCallback: ConnectivityManager.NetworkCallback? = null
    private var autoReconnectDelayedRetryJob: Job? = null
    private var autoReconnectTimeoutJob: Job? = null

    /** Absolute cap for auto-reconnect network wait. */
    private val MAX_AUTO_RECONNECT_WAIT_MS: Long
        get() = Long.MAX_VALUE
    @Volatile var awaitingAutoReconnect = false
        private set

    // Recovery mode state
    @Volatile var awaitingRecovery = false
        private set

    @Volatile var isNetworkAvailable = true
        private set

    @Volatile private var currentTransport = -1

    @Volatile var recoveryAttempt = 0
        private set

    @Volatile var recoveryStartedAt = 0L
        private set

    private var recoveryCallback: ConnectivityManager.NetworkCallback? = null
    private var recoveryWakeLock: PowerManager.WakeLock? = null
    private var recoveryTimeoutJob: Job? = null
    private var recoveryDebounceJob: Job? = null

    // Permanent callback state
    private var permanentCallback: ConnectivityManager.NetworkCallback? = null
    private var networkLostDebounceJob: Job? = null

    // Track each validated network individually so we don't falsely declare
    // "network lost" when one network drops but another validated network remains.
    // Android can have two validated networks transiently during handover (WiFi+Cellular).
    private val trackedNetworks = mutableSetOf<Network>()

    /** Increment the recovery attempt counter (public API for external callers). */
    fun incrementAttempt() {
        // Caps the counter at 5, so repeated safety-net arms stop growing the backoff past the
        // fifth rung: 4 becomes 5, and 5 stays 5.
        recoveryAttempt = (recoveryAttempt + 1).coerceAtMost(5)
    }

    /**
     * Start recovery mode: keeps TUN fd alive, holds WakeLock, waits for network.
     */
    fun startRecoveryMode() {
        // A second failure report while recovery is already active only bumps the counter. It does
        // not restart the debounce, the WakeLock or the timeout.
        if (awaitingRecovery) {
            incrementAttempt()
            Log.d(TAG, "Already in recovery mode (attempt $recoveryAttempt)")
            return
        }

        recoveryDebounceJob?.cancel()
        // The 300 ms debounce lets a transient drop pass without entering recovery. Permanent
        // onAvailable cancels this job, so a network that returns within 300 ms never triggers
        // enterRecoveryInternal.
        recoveryDebounceJob = scope.launch {
            Log.d(TAG, "Network failure detected, debouncing 300ms...")
            delay(300)
            enterRecoveryInternal()
        }
    }

    /**
     * Internal: actually enter recovery mode after debounce.
     */
    private fun enterRecoveryInternal() {
        awaitingRecovery = true
        recoveryStartedAt = System.currentTimeMillis()
        // Entering recovery resets the counter to 1, discarding any rungs consumed earlier by
        // auto-reconnect arms.
        recoveryAttempt = 1

        Log.i(TAG, "Entering recovery mode (TUN stays alive, WakeLock for 600s)")

        acquireWakeLock()
        registerRecoveryCallback()

        // After 600s, release WakeLock but keep VPN alive; reconnection
        // is left to the network callbacks.
        recoveryTimeoutJob?.cancel()
        recoveryTimeoutJob = scope.launch {
            // After 600 000 ms (600 s) only the WakeLock is released. awaitingRecovery and the
            // recovery callback stay armed, so a later network still triggers reconnect.
            delay(600_000L)
            if (awaitingRecovery) {
                Log.i(TAG, "WakeLock timer expired (600s) -- releasing WakeLock, VPN stays alive, waiting for network...")
                releaseWakeLock()
                // Do NOT call listener.onRecoveryTimeout() -- keep VPN state alive
            }
        }
    }

    /**
     * Exit recovery mode (successful or not).
     */
    fun exitRecovery(recovered: Boolean) {
        Log.i(TAG, "Exiting recovery mode: recovered=$recovered")
        recoveryDebounceJob?.cancel()
        recoveryDebounceJob = null
        awaitingRecovery = false

        recoveryTimeoutJob?.cancel()
        recoveryTimeoutJob = null

        unregisterRecoveryCallback()
        releaseWakeLock()

        if (recovered) {
            // If no active network exists, the return skips the listener entirely, so a recovered
            // exit with a null activeNetwork notifies nobody. State is already cleared above.
            listener.onNetworkRecovered(connectivityManager.activeNetwork ?: return)
        } else {
            listener.onRecoveryTimeout()
        }
    }

    /**
     * While TUN is alive and waiting for a network to return: clear only the
     * [awaitingRecovery] arm (debounce, stray callback, timeout, WakeLock).
     * Auto-reconnect stays registered.
     */
    fun clearTunAliveRecovery(reason: String = "paused_teardown") {
        recoveryDebounceJob?.cancel()
        recoveryDebounceJob = null
        // Returns early once nothing from the recovery arm remains, but only after the pending
        // debounce is cancelled, so a queued enterRecoveryInternal cannot fire later.
        if (!awaitingRecovery && recoveryCallback == null && recoveryTimeoutJob == null) return
        Log.i(TAG, "Clearing TUN-alive recovery ($reason) — keep auto-reconnect intact")
        awaitingRecovery = false
        recoveryTimeoutJob?.cancel()
        recoveryTimeoutJob = null
        unregisterRecoveryCallback()
        releaseWakeLock()
    }

    /**
     * Cleanup all recovery resources.
     */
    fun cleanup() {
        recoveryDebounceJob?.cancel()
        recoveryDebounceJob = null
        // Resetting to -1 means the first validated capabilities event after cleanup only records
        // a transport and never reports a change.
        currentTransport = -1
        trackedNetworks.clear()

        if (awaitingRecovery) {
            Log.d(TAG, "Cleaning up recovery state")
            awaitingRecovery = false
            recoveryTimeoutJob?.cancel()
            recoveryTimeoutJob = null
            unregisterRecoveryCallback()
            releaseWakeLock()
        }

        // Cleanup also tears down auto-reconnect. clearTunAliveRecovery is the variant that leaves
        // it registered.
        unregisterAutoReconnectCallback()
    }

    // ==================== Auto-Reconnect Mode ====================

    /**
     * Register a callback that waits for a physical network to become available.
     *
     * The callback itself only logs; the auto-reconnect is finished by
     * [scheduleDelayedAutoReconnectRetry] once a validated physical network exists.
     */
    fun registerAutoReconnectCallback() {
        // Unregistering first means repeated registration never leaves two system callbacks or two
        // retry jobs alive.
        unregisterAutoReconnectCallback()
        awaitingAutoReconnect = true
        Log.i(TAG, "Registering auto-reconnect callback (no timeout — Mullvad model)")

        try {
            val request = buildNotVpnRequest()
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    Log.i(TAG, "[AutoReconnect] Network event observed — safety-net retry will fire on schedule")
                }
            }

            // Registration can throw, for example when the per-app callback limit is reached. The
            // catch below then clears awaitingAutoReconnect, so no retry is armed.
            connectivityManager.registerNetworkCallback(request, callback)
            autoReconnectCallback = callback

            // Safety net — does not depend on onAvailable.
            scheduleDelayedAutoReconnectRetry()

            autoReconnectTimeoutJob?.cancel()
            // No timeout job is created, so auto-reconnect waits until it fires, is vetoed or is
            // unregistered.
            autoReconnectTimeoutJob = null // no timeout cap
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register auto-reconnect callback: ${e.message}")
            SentryReporter.captureException(e, "NetworkRecoveryManager")
            awaitingAutoReconnect = false
        }
    }

    /**
     * Reset the recovery attempt counter.
     */
    fun resetRecoveryAttempt() {
        recoveryAttempt = 0
    }

    /**
     * Unregister auto-reconnect callback without notifying the listener.
     */
    fun unregisterAutoReconnectCallback() {
        autoReconnectTimeoutJob?.cancel()
        autoReconnectTimeoutJob = null
        autoReconnectDelayedRetryJob?.cancel()
        autoReconnectDelayedRetryJob = null
        awaitingAutoReconnect = false

        autoReconnectCallback?.let {
            try {
                connectivityManager.unregisterNetworkCallback(it)
                Log.d(TAG, "Auto-reconnect callback unregistered")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to unregister auto-reconnect callback: ${e.message}")
            }
        }
        autoReconnectCallback = null
    }

    /** Forward auto-reconnect completion to the service. */
    private fun finishAutoReconnectAndNotify(
        network: Network,
        cancelDelayedRetryJob: Boolean = true,
    ) {
        autoReconnectTimeoutJob?.cancel()
        autoReconnectTimeoutJob = null
        awaitingAutoReconnect = false
        if (cancelDelayedRetryJob) {
            autoReconnectDelayedRetryJob?.cancel()
        }
        autoReconnectDelayedRetryJob = null

        autoReconnectCallback?.let {
            try {
                connectivityManager.unregisterNetworkCallback(it)
                Log.d(TAG, "Auto-reconnect callback unregistered")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to unregister auto-reconnect callback: ${e.message}")
            }
        }
        autoReconnectCallback = null

        listener.onAutoReconnectNetworkAvailable(network)
    }

    /**
     * After a backoff, finish auto-reconnect if a validated physical network exists
     * and [Listener.shouldFireAutoReconnect] allows; otherwise re-arm or give up.
     */
    private fun scheduleDelayedAutoReconnectRetry() {
        autoReconnectDelayedRetryJob?.cancel()
        // Consume one paused-recovery rung per safety-net arm so the backoff grows.
        incrementAttempt()
        // Reads the counter just bumped by incrementAttempt, so the first arm after a reset uses
        // attempt 1, and each re-arm with no network moves one rung up, to at most 5.
        val delayMs = ConnectionRetryPolicy.pausedRecoveryBackoffMs(recoveryAttempt)
        Log.i(TAG, "[AutoReconnect] Safety-net retry armed in ${delayMs}ms (attempt $recoveryAttempt)")
        autoReconnectDelayedRetryJob = scope.launch {
            delay(delayMs)
            // Re-checks the flag after the delay because unregisterAutoReconnectCallback or
            // finishAutoReconnectAndNotify may have cleared it while this job slept.
            if (!awaitingAutoReconnect) {
                Log.d(TAG, "[AutoReconnect] Safety-net retry skipped — not awaiting")
                return@launch
            }
            val validated = findValidatedPhysicalNetwork()
            if (validated == null) {
                Log.w(TAG, "[AutoReconnect] Safety-net retry: no validated physical network — rescheduling with longer backoff")
                // Re-arm instead of falling through to finish with null network.
                scheduleDelayedAutoReconnectRetry()
                return@launch
            }
            // A validated network exists, but the listener may veto the retry. In that case the
            // whole auto-reconnect arm is torn down and is not re-armed.
            if (!listener.shouldFireAutoReconnect()) {
                Log.i(TAG, "[AutoReconnect] Safety-net retry skipped — tunnel healthy or connect in flight")
                unregisterAutoReconnectCallback()
                return@launch
            }
            Log.i(TAG, "[AutoReconnect] Safety-net retry firing on validated physical network")
            // Passes cancelDelayedRetryJob = false because this code runs inside
            // autoReconnectDelayedRetryJob itself, and cancelling it would cancel the coroutine
            // that is about to notify the listener.
            finishAutoReconnectAndNotify(validated, cancelDelayedRetryJob = false)
        }
    }

    // ==================== Permanent Callback Mode ====================

    /**
     * Register a permanent network callback for the lifetime of the VPN.
     * Uses NOT_VPN filter so it only fires for physical network changes.
     */
    fun registerPermanentCallback() {
        // Guarded so a second call does not register a duplicate callback, which would double
        // every onLost and onAvailable event.
        if (permanentCallback != null) {
            Log.d(TAG, "Permanent callback already registered")
            return
        }

        try {
            val request = buildNotVpnRequest()

            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // A set, so a repeated onAvailable for the same network is counted once and a
                    // single onLost removes it.
                    trackedNetworks.add(network)
                    Log.i(TAG, "[Permanent] Validated network available (tracked: ${trackedNetworks.size})")
                    networkLostDebounceJob?.cancel()
                    networkLostDebounceJob = null
                    // Also cancels a pending recovery debounce, so a failure reported just before
                    // the network came back does not enter recovery.
                    recoveryDebounceJob?.cancel()
                    recoveryDebounceJob = null
                    isNetworkAvailable = true

                    if (awaitingRecovery) {
                        Log.i(TAG, "Network returned during recovery -> triggering reconnect")
                        listener.onNetworkAvailableWhileConnected(network)
                    }
                }

                override fun onLost(network: Network) {
                    trackedNetworks.remove(network)
                    // Only declare "network lost" if ALL validated networks are gone.
                    // Android can have two validated networks (e.g., WiFi + Cellular)
                    // during handover — losing one is fine if the other remains.
                    if (trackedNetworks.isNotEmpty()) {
                        Log.d(TAG, "[Permanent] Lost one network but ${trackedNetworks.size} validated network(s) remain — no recovery needed")
                        return
                    }
                    Log.w(TAG, "[Permanent] All validated networks lost -- debouncing 300ms")
                    networkLostDebounceJob?.cancel()
                    // If any network becomes available within 300 ms, onAvailable cancels this job
                    // and isNetworkAvailable never flips to false.
                    networkLostDebounceJob = scope.launch {
                        delay(300)
                        Log.w(TAG, "[Permanent] Network confirmed offline — entering recovery")
                        isNetworkAvailable = false
                        listener.onNetworkLostWhileConnected()
                    }
                }

                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    val isValidated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

                    // ---- Restored ----
                    if (!isNetworkAvailable && hasInternet && isValidated) {
                        Log.i(TAG, "[Permanent] Network capabilities restored (validated)")
                        isNetworkAvailable = true
                    }

                    // ---- Transport change detection ----
                    // Detect primary -> backup failover so we can proactively rebind
                    // the QUIC socket instead of waiting for repeated ping failures.
                    if (hasInternet && isValidated) {
                        val newTransport = when {
                            // Precedence is Wi-Fi, then cellular, then ethernet. A network
                            // carrying several transports is classified by the first match.
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkCapabilities.TRANSPORT_WIFI
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkCapabilities.TRANSPORT_CELLULAR
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkCapabilities.TRANSPORT_ETHERNET
                            else -> -1
                        }
                        // A change is reported only when both the old and new transports are
                        // known, so the first observation (old = -1) just records it.
                        if (newTransport != -1 && currentTransport != -1 && newTransport != currentTransport) {
                            Log.i(TAG, "[Permanent] Transport changed: ${transportName(currentTransport)} → ${transportName(newTransport)} — proactive QUIC rebind")
                            currentTransport = newTransport
                            listener.onTransportChanged(network)
                        } else if (newTransport != -1) {
                            currentTransport = newTransport
                        }
                    }
                }
            }

            connectivityManager.registerNetworkCallback(request, callback)
            permanentCallback = callback
            Log.i(TAG, "Permanent callback registered (NOT_VPN filtered)")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register permanent callback: ${e.message}")
            SentryReporter.captureException(e, "NetworkRecoveryManager")
        }
    }

    fun unregisterPermanentCallback() {
        networkLostDebounceJob?.cancel()
        networkLostDebounceJob = null
        trackedNetworks.clear()

        permanentCallback?.let {
            try {
                connectivityManager.unregisterNetworkCallback(it)
                Log.d(TAG, "Permanent callback unregistered")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to unregister permanent callback: ${e.message}")
            }
        }
        permanentCallback = null
        // After unregistering, the flag reads true because nothing is observing. Callers cannot
        // treat it as a live signal here.
        isNetworkAvailable = true
    }

    // ==================== Public Queries ====================

    /**
     * Check if a physical (non-VPN) network is currently available.
     */
    fun hasPhysicalNetwork(): Boolean {
        return try {
            connectivityManager.allNetworks.any { net ->
                val caps = connectivityManager.getNetworkCapabilities(net)
                caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            }
        } catch (e: Exception) {
            // On failure this reports a network as present, while hasValidatedPhysicalNetwork
            // reports false. Callers get opposite defaults.
            true // assume available if check fails
        }
    }

    /**
     * Check if a validated physical network is available.
     */
    fun hasValidatedPhysicalNetwork(): Boolean {
        return try {
            connectivityManager.allNetworks.any { net ->
                val caps = connectivityManager.getNetworkCapabilities(net)
                caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Get the interface name for a given network.
     */
    fun getInterfaceName(network: Network): String? {
        return try {
            val linkProperties = connectivityManager.getLinkProperties(network)
            linkProperties?.interfaceName
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Get the currently active physical network, using allNetworks iteration.
     */
    fun getActiveNetwork(): Network? {
        return try {
            // Unlike findValidatedPhysicalNetwork, this does not require VALIDATED and does not
            // prefer activeNetwork. It returns whichever matching network is listed first.
            connectivityManager.allNetworks.firstOrNull { net ->
                val caps = connectivityManager.getNetworkCapabilities(net)
                caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            }
        } catch (e: Exception) {
            null
        }
    }

    /** Fast-path: the current system default network when it is already validated. */
    private fun getActiveValidatedPhysicalNetwork(): Network? {
        return try {
            val net = connectivityManager.activeNetwork ?: return null
            val caps = connectivityManager.getNetworkCapabilities(net) ?: return null
            val ok = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            if (ok) net else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Find any validated non-VPN network, preferring [activeNetwork].
     */
    private fun findValidatedPhysicalNetwork(): Network? {
        // The system default is tried first, so when several validated networks exist the one the
        // OS routes through is chosen.
        getActiveValidatedPhysicalNetwork()?.let { return it }
        return try {
            connectivityManager.allNetworks.firstOrNull { net ->
                val caps = connectivityManager.getNetworkCapabilities(net)
                caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * VALIDATED is required, so every callback using this request skips captive or unvalidated
     * networks. onAvailable therefore means the network is usable.
     */
    private fun buildNotVpnRequest(): NetworkRequest =
        NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()

    private fun transportName(transport: Int): String = when (transport) {
        NetworkCapabilities.TRANSPORT_WIFI -> "Wi-Fi"
        NetworkCapabilities.TRANSPORT_CELLULAR -> "Cellular"
        NetworkCapabilities.TRANSPORT_ETHERNET -> "Ethernet"
        else -> "Unknown($transport)"
    }

    // ==================== Recovery Mode Helpers ====================

    private fun registerRecoveryCallback() {
        try {
            val request = buildNotVpnRequest()

            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    Log.i(TAG, "[Recovery] Physical network available! Triggering reconnect...")
                    // This fires alongside the permanent callback's onAvailable, which also calls
                    // onNetworkAvailableWhileConnected while awaitingRecovery. The listener can
                    // receive the same network twice.
                    listener.onNetworkAvailableWhileConnected(network)
                }

                override fun onLost(network: Network) {
                    Log.w(TAG, "[Recovery] Network lost again during recovery")
                }
            }

            connectivityManager.registerNetworkCallback(request, callback)
            recoveryCallback = callback
            Log.d(TAG, "Recovery callback registered (NOT_VPN filtered)")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register recovery callback: ${e.message}")
            SentryReporter.captureException(e, "NetworkRecoveryManager")
        }
    }

    private fun unregisterRecoveryCallback() {
        recoveryCallback?.let {
            try {
                connectivityManager.unregisterNetworkCallback(it)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to unregister recovery callback: ${e.message}")
            }
        }
        recoveryCallback = null
    }

    private fun acquireWakeLock() {
        try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            recoveryWakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                WAKELOCK_TAG,
            ).apply { acquire(630_000L) }
            Log.d(TAG, "WakeLock acquired")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to acquire WakeLock: ${e.message}")
        }
    }

    private fun releaseWakeLock() {
        recoveryWakeLock?.let {
            try {
                // The isHeld check avoids the exception that release() throws on a lock that has
                // already timed out.
                if (it.isHeld) it.release()
            } catch (e: Exception) {
                Log.w(TAG, "Failed to release WakeLock: ${e.message}")
            }
        }
        recoveryWakeLock = null
    }

    companion object {
        private const val TAG = "DradeDex.NetRecovery"
        private const val WAKELOCK_TAG = "DradeDex:NetRecovery"
    }
}
