/*
 * Implements the doze-token coordinator's Host callbacks by delegating to VpnConnectionManager:
 * state reads, network recovery lookups, a DNS readiness probe, state-machine events and
 * data-plane proof handling. Its only logic of its own is post-wake revalidation, which triggers a
 * urltest reprobe, waits three seconds and then checks whether a fresh urltest proof arrived.
 */
package pro.dradedex.app.service

import android.net.Network
import io.nekohasekai.sfa.bg.DefaultNetworkMonitor
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.delay
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.service.statemachine.VpnEvent

/**
 * Host wiring [DozeTokenLifecycleCoordinator] to [VpnConnectionManager].
 */
internal class DozeTokenHost(
    private val manager: VpnConnectionManager,
) : DozeTokenLifecycleCoordinator.Host {
    override fun vpnState(): VpnState = manager._vpnState.value

    override fun getActiveNetwork(): Network? = manager.networkRecovery.getActiveNetwork()

    override fun interfaceName(network: Network): String? = manager.networkRecovery.getInterfaceName(network)

    override suspend fun waitDnsReady(
        network: Network?,
        maxWaitMs: Long,
    ): Boolean = DnsReadinessProbe.waitUntilReady(network = network, maxWaitMs = maxWaitMs)

    override fun notifyNetworkChanged(network: Network) {
        DefaultNetworkMonitor.notifyNetworkChanged(network)
    }

    override fun dispatchDozeWakeRebind() {
        manager.trackStateMachine(VpnEvent.DozeWakeRebind)
    }

    override fun clearDataPlaneProofOnDozeWake() {
        manager.clearDataPlaneProof("doze_wake")
    }

    override suspend fun revalidateDataPlaneAfterDozeWake(): Boolean {
        // Captured before the reprobe so that any proof recorded earlier fails the freshness check
        // below; a proof stamped in the same millisecond still passes, because the comparison is
        // >=.
        val tAfterClear = System.currentTimeMillis()
        manager.forceUrlTestReprobe("proxy")
        delay(3_000L)
        val afterUrlTest = manager._dataPlaneProof.value
        // Both conditions must hold. With tAfterClear at 5000, a proof at 6200 whose source starts
        // with "urltest" returns true. A proof at 4900, or one from another source, falls through.
        if (afterUrlTest.lastProofAtMs >= tAfterClear && afterUrlTest.source.startsWith("urltest")) {
            return true
        }
        // No fresh urltest proof: fall back to a direct probe. A soft OK is never
        // taken as proof (INV-CP-1), so this path always returns false.
        val probe = manager.runDataPlaneProbe("doze_wake")
        // The probe result only decides whether this warning is logged; the warning is written
        // when the probe succeeded and the policy refuses it as proof.
        if (probe && !HonestLayerBDeadlinePolicy.mayRecordAsHonestLayerBProof(true)) {
            SentryLogcatAdapter.w(
                "DradeDex.VpnConnMgr",
                "[DOZE-EXIT] soft-OK ignored (INV-CP-1) — waiting for urltest Layer B",
            )
        }
        return false
    }

    override fun armDeferredDozeWakeDataPlaneRecovery(reason: String) {
        manager.armDeferredDozeWakeDataPlaneRecoveryInternal(reason)
    }

    override fun cancelDeferredDozeWakeDataPlaneRecovery() {
        manager.cancelDeferredDozeWakeDataPlaneRecovery("doze_host")
    }
}
