package pro.dradedex.app.service

import pro.dradedex.app.domain.model.VpnState

/**
 * Turns VPN runtime state plus proof freshness into the bounded UI label.
 * Secrets and endpoint details never enter this function; it only evaluates freshness.
 */
object TrustedConnectionStateProjection {
    /**
     * Returns one of a fixed set of labels; a connected state shows "Protected" only while the
     * proof is fresh.
     */
    fun labelFor(
        vpnState: VpnState,
        proofFreshMs: Long,
        nowMs: Long,
        proofTtlMs: Long = 30_000L,
    ): String {
        // Zero or negative means no proof was recorded; with the 30,000 ms default, a proof taken
        // 31 s ago counts as stale.
        val proofFresh = proofFreshMs > 0L && nowMs - proofFreshMs <= proofTtlMs
        return when (vpnState) {
            is VpnState.Connected -> if (proofFresh) "Protected" else "Reconnecting"
            is VpnState.Connecting, is VpnState.Disconnecting -> "Connecting"
            is VpnState.Reconnecting -> when {
                vpnState.isSwitching -> "Switching"
                // Switching takes precedence over pause or loss of network.
                vpnState.isPaused || vpnState.noNetwork -> "PausedNoNet"
                else -> "Reconnecting"
            }
            is VpnState.Disconnected -> "Disconnected"
            is VpnState.Error -> "Error"
        }
    }
}
