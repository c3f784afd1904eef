/*
 * Adapts VpnConnectionManager and global settings to TeardownLeaseCoordinator.Host. It supplies
 * the connection generation, the intended-on flag, TUN runtime-handle presence, debug logging and
 * a Sentry edge event when a lease is armed.
 */
package pro.dradedex.app.service

import android.util.Log
import io.nekohasekai.sfa.database.Settings
import pro.dradedex.app.service.observability.ControlPlaneSentry

class TeardownLeaseHost(private val manager: VpnConnectionManager) :
    TeardownLeaseCoordinator.Host {

    override fun connectionGeneration(): Long = manager.connectionGeneration

    override fun vpnIntendedOn(): Boolean = Settings.vpnIntendedOn

    /**
     * Takes a fresh ownership snapshot on each call, labelled with this reason string.
     */
    override fun hasRuntimeHandleForServiceStopped(): Boolean =
        manager.tunOwnershipSupervisor
            .snapshot("teardown_lease/service_stopped")
            .hasRuntimeHandle

    override fun logD(message: String) {
        Log.d("DradeDex.VpnConnMgr", message)
    }

    override fun sentryArm(eventName: String, ttlMs: Long, generation: Long, vpnIntendedOn: Boolean) {
        // Every value is converted to a string before going into the data map.
        ControlPlaneSentry.edge(
            kind = "teardown_lease_arm",
            message = "honest teardown lease armed",
            data = mapOf(
                "event" to eventName,
                "ttl_ms" to ttlMs.toString(),
                "generation" to generation.toString(),
                "vpn_intended_on" to vpnIntendedOn.toString(),
            ),
        )
    }
}
