package pro.dradedex.app.api

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log

/**
 * Process-wide [ConnectivityManager.bindProcessToNetwork] helper that pins this process's traffic
 * to a physical (non-VPN) network.
 */
object PhysicalNetworkBinder {
    private const val TAG = "DradeDex.PhysicalNet"

    /**
     * True when the active network is a VPN, or when any VPN network with internet capability
     * is present.
     */
    fun shouldBindProcessToPhysicalNetwork(cm: ConnectivityManager): Boolean {
        val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return true
        val hasVpnNetwork = cm.allNetworks.any { net ->
            val c = cm.getNetworkCapabilities(net) ?: return@any false
            // A VPN without internet capability does not count here, though an active VPN counts
            // above regardless.
            c.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
        return hasVpnNetwork
    }

    /** Clears any process binding, then binds to the best physical network. */
    fun syncAuthPathNetwork(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        // Unbinding first clears any earlier pin, so a false result leaves default routing rather
        // than a stale network.
        unbind(context)
        return bindToBestPhysicalNetwork(cm) != null
    }

    /**
     * Pick the best currently-available physical (non-VPN) network, preferring active default when
     * possible. Does not fall back to VPN-only bindings.
     */
    fun selectBestPhysicalNetwork(cm: ConnectivityManager): Network? {
        val active = cm.activeNetwork
        if (active != null) {
            val caps = cm.getNetworkCapabilities(active)
            // The active default wins even when another physical network has a higher transport
            // score.
            if (caps != null && isUsablePhysicalNetwork(caps)) return active
        }
        return cm.allNetworks
            .mapNotNull { net -> cm.getNetworkCapabilities(net)?.let { net to it } }
            .filter { (_, caps) -> isUsablePhysicalNetwork(caps) }
            .maxByOrNull { (_, caps) -> transportPreferenceScore(caps) }
            ?.first
    }

    fun bindToBestPhysicalNetwork(cm: ConnectivityManager): Network? {
        val selected = selectBestPhysicalNetwork(cm) ?: return null
        return applyBind(cm, selected, "bestPhysical")
    }

    /**
     * Physical networks in preference order (best network first, then the rest by transport
     * preference).
     */
    fun physicalNetworksByPreference(cm: ConnectivityManager): List<Network> {
        val usable = cm.allNetworks
            .mapNotNull { net -> cm.getNetworkCapabilities(net)?.let { net to it } }
            .filter { (_, caps) -> isUsablePhysicalNetwork(caps) }
            .sortedByDescending { (_, caps) -> transportPreferenceScore(caps) }
            .map { it.first }
        val best = selectBestPhysicalNetwork(cm)
        // The best network may already be in usable, so distinct drops the later copy and keeps it
        // first.
        return (listOfNotNull(best) + usable).distinct()
    }

    internal fun isUsablePhysicalNetwork(caps: NetworkCapabilities): Boolean =
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)

    internal fun transportPreferenceScore(caps: NetworkCapabilities): Int = when {
        // Wi-Fi beats Ethernet beats cellular; other transports score 0 but stay eligible.
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 3
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
        else -> 0
    }

    private fun applyBind(cm: ConnectivityManager, network: Network, source: String): Network? {
        // Binding is process-wide, so every socket in the process follows it until unbind clears
        // it.
        val ok = cm.bindProcessToNetwork(network)
        Log.i(TAG, "bindProcessToNetwork source=$source network=$network ok=$ok")
        return if (ok) network else null
    }

    fun unbind(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        // Passing null restores default routing, which can send traffic through a VPN again.
        cm.bindProcessToNetwork(null)
        Log.d(TAG, "bindProcessToNetwork cleared (default routing)")
    }
}
