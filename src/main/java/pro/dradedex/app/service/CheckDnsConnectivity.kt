package pro.dradedex.app.service

import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log

import io.sentry.android.core.SentryLogcatAdapter

import java.net.InetAddress
import java.net.InetSocketAddress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lightweight DNS connectivity check.
 * Tries system DNS first. If that fails, falls back to a TCP connection to 8.8.8.8 on port 53
 * over a physical network with [NetworkCapabilities.NET_CAPABILITY_INTERNET] && [NetworkCapabilities.NET_CAPABILITY_NOT_VPN]
 * to verify the actual network is online.
 */
private class CheckDnsConnectivity(
    private val hostname: String,
    private val manager: VpnConnectionManager
) {
    /**
     * Runs on Dispatchers.IO because both the lookup and the socket connect block the thread.
     * Returns true on the first path that succeeds and false only after both paths fail.
     */
    suspend operator fun invoke(): Boolean = withContext(Dispatchers.IO) {
        // Try 1: system DNS
        try {
            // The lookup may go through the VPN's own DNS, so a failure here can come from the
            // tunnel and not mean the device is offline.
            val addrs = InetAddress.getAllByName(hostname)
            if (addrs.isNotEmpty()) {
                Log.d("DradeDex.VpnConnMgr", "[OK] DNS resolved $hostname via system DNS -> ${addrs[0].hostAddress}")
                return@withContext true
            }
        } catch (e: Exception) {
            Log.d("DradeDex.VpnConnMgr", "System DNS failed for $hostname: ${e.message}")
        }
        // Try 2: reach a known DNS server (8.8.8.8) directly on a physical network
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val cm = manager.connectivityManager
                // Networks are tried in the order they are returned, and the first reachable one
                // ends the check.
                for (network in cm.allNetworks) {
                    val caps = cm.getNetworkCapabilities(network) ?: continue
                    val isNotVpn = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    val hasInet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    if (isNotVpn && hasInet) {
                        // Quick TCP reachability check to the DNS server on this physical network
                        val factory = network.socketFactory
                        try {
                            // Connect to Google DNS on port 53 over TCP
                            val socket = factory.createSocket()
                            // The timeout of 3000 ms applies per network, so with N candidate
                            // networks the worst case is about N times 3 seconds.
                            socket.connect(InetSocketAddress(System.getProperty("dradedex.dns_check_host", "8.8.8.8"), Integer.getInteger("dradedex.dns_check_port", 53)), 3000)
                            socket.close()
                            Log.d("DradeDex.VpnConnMgr", "[OK] Fallback DNS: physical network reachable via 8.8.8.8")
                            return@withContext true
                        } catch (e: Exception) {
                            Log.d("DradeDex.VpnConnMgr", "Fallback DNS: physical network $network not reachable: ${e.message}")
                        }
                    }
                }
            } catch (e: Exception) {
                Log.d("DradeDex.VpnConnMgr", "Fallback DNS check failed: ${e.message}")
            }
        }
        SentryLogcatAdapter.w("DradeDex.VpnConnMgr", "[FAIL] DNS connectivity check failed for $hostname")
        return@withContext false
    }
}
