package io.nekohasekai.sfa.bg

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import io.nekohasekai.sfa.database.appContext

/**
 * Follows the device's default (physical) network while the tunnel runs, and hands each change
 * to its listener (the VPN service, which sets it as the tunnel's underlying network).
 */
object DefaultNetworkMonitor {
    @Volatile
    var defaultNetwork: Network? = null
        private set

    @Volatile
    var listener: ((Network?) -> Unit)? = null

    private var callback: ConnectivityManager.NetworkCallback? = null

    private val connectivity get() = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Synchronized
    fun start() {
        // A running monitor keeps its one callback; registering a second would deliver every
        // change twice.
        if (callback != null) return
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = notifyNetworkChanged(network)

            override fun onLost(network: Network) {
                // Only losing the followed network clears it; losing any other network leaves the
                // default as it is.
                if (network == defaultNetwork) changeTo(null)
            }
        }
        connectivity.registerDefaultNetworkCallback(networkCallback)
        callback = networkCallback
    }

    /** Stops following at once and forgets the network. */
    @Synchronized
    fun stopNow() {
        // A failure to unregister is swallowed so that the state still resets.
        callback?.let { runCatching { connectivity.unregisterNetworkCallback(it) } }
        callback = null
        defaultNetwork = null
    }

    /** A network change seen elsewhere (e.g. on leaving Doze): takes [network] as the default. */
    fun notifyNetworkChanged(network: Network) = changeTo(network)

    /**
     * The listener hears null when the default network is lost.
     */
    private fun changeTo(network: Network?) {
        defaultNetwork = network
        listener?.invoke(network)
    }
}
