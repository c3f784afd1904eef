/*
 * Adapts VpnConnectionManager to TokenKeepAliveCoordinator.Host. The coordinator can own the
 * manager's keep-alive job field, read the VPN state, and pair doze token lifecycle registration
 * with keep-alive start and stop.
 */
package pro.dradedex.app.service

import kotlinx.coroutines.Job
import pro.dradedex.app.domain.model.VpnState

class TokenKeepAliveHost(private val manager: VpnConnectionManager) :
    TokenKeepAliveCoordinator.Host {

    override fun getKeepAliveJob(): Job? = manager.tokenKeepAliveJob

    override fun setKeepAliveJob(job: Job?) {
        manager.tokenKeepAliveJob = job
    }

    override fun vpnState(): VpnState = manager._vpnState.value

    override fun onKeepAliveStarting() {
        manager.dozeTokenLifecycle.register()
    }

    override fun onKeepAliveStopped() {
        manager.dozeTokenLifecycle.unregister()
    }

    /**
     * The config refresh, and any reconnect it causes, is tagged with the keepalive trigger.
     */
    override suspend fun refreshClientConfigIfStale() {
        // The keepalive path bypasses the refresh throttle.
        manager.refreshClientConfigAndMaybeReconnect(
            trigger = "keepalive",
            bypassThrottle = true,
        )
    }
}
