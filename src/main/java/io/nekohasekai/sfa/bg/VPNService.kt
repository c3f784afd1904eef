package io.nekohasekai.sfa.bg

import android.content.Intent
import android.net.VpnService
import android.os.IBinder
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.sfa.database.Settings
import pro.dradedex.app.api.ControlPlaneBypass
import pro.dradedex.app.bg.VpnReconnectWorker

/**
 * The Android VPN service that BoxService runs in. It is the engine's platform: it opens the TUN
 * through VpnService.Builder and posts the engine's notifications.
 */
class VPNService : VpnService(), PlatformInterface {
    companion object {
        @Volatile
        private var live: VPNService? = null

        /** The BoxService of the VPN service that runs now, if one does. */
        @JvmStatic
        fun liveBoxServiceOrNull(): BoxService? = live?.service
    }

    private val service = BoxService(this, this)

    /** The tunnel config carries no HTTP proxy, so there is none to hand to the system. */
    val systemProxyAvailable: Boolean get() = false

    val systemProxyEnabled: Boolean get() = Settings.systemProxyEnabled

    override fun onCreate() {
        super.onCreate()
        // Cleared in onDestroy only if this instance is still the live one.
        live = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = service.onStartCommand(intent)

    override fun onBind(intent: Intent): IBinder? {
        // The system binds with the VpnService action and gets the platform binder; clients in
        // this process get the BoxService binder.
        if (intent.action == SERVICE_INTERFACE) return super.onBind(intent)
        return service.onBind()
    }

    override fun onRevoke() = service.onRevoke()

    override fun onDestroy() {
        service.onDestroy()
        // Network changes stop reaching this service once it is destroyed.
        DefaultNetworkMonitor.listener = null
        if (live === this) live = null
        Settings.vpnSessionAlive = false
        // The user still wants the VPN: the reconnect worker restores it.
        if (Settings.vpnIntendedOn) VpnReconnectWorker.schedule(applicationContext, "vpn_service_on_destroy")
        super.onDestroy()
    }

    override fun openTun(options: TunOptions): Int {
        // prepare() returns an Intent while the user's consent is missing or revoked.
        if (prepare(this) != null) error("android: the application is not prepared or is revoked")
        val builder = Builder().setSession(getString(io.nekohasekai.sfa.R.string.app_name)).setMtu(options.mtu)
        for (cidr in options.addresses) {
            builder.addAddress(cidr.substringBefore('/'), cidr.substringAfter('/').toInt())
        }
        if (options.autoRoute) {
            builder.addRoute("0.0.0.0", 0)
            // The IPv6 default route is added only when some tunnel address contains ':'.
            if (options.addresses.any { it.contains(':') }) builder.addRoute("::", 0)
            // DNS goes to the first tunnel address; with no addresses, first() throws.
            builder.addDnsServer(options.addresses.first().substringBefore('/'))
        }
        // The app's own package is skipped, and a package that cannot be disallowed is skipped
        // without failing the tunnel.
        options.excludePackages.filter { it != packageName }.forEach { pkg ->
            runCatching { builder.addDisallowedApplication(pkg) }
        }
        ControlPlaneBypass.applySelfDisallowedToVpnBuilder(builder, packageName)
        // Starts from the last known default network; later changes come through the listener set
        // below.
        DefaultNetworkMonitor.defaultNetwork?.let { builder.setUnderlyingNetworks(arrayOf(it)) }
        val pfd = builder.establish() ?: error("android: the application is not prepared or is revoked")
        synchronized(service.tunLock) { service.fileDescriptor = pfd }
        BoxService.publishGlobalTunFd(pfd)
        // Set only after establish(), so no network change is applied before the tunnel exists.
        DefaultNetworkMonitor.listener = { network -> setUnderlyingNetworks(network?.let { arrayOf(it) }) }
        Settings.vpnSessionAlive = true
        return pfd.fd
    }

    override fun sendNotification(notification: Notification) = service.sendNotification(notification)
}
