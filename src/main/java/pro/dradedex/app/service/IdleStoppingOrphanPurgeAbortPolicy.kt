package pro.dradedex.app.service

/**
 * Post-dwell / post-latch **late abort** gate.
 *
 * **Not** a kill-reason authority: returns whether Service-stamped
 * [VpnTunnelService.ACTION_ABORT_ORPHAN_SINK] MUST skip Owner clear because live/product-owned
 * state arrived **after** the orphan window armed.
 *
 * [armedGen] / [currentGen] anchor the window to the serial that armed orphan sink. Callers retain
 * any dwell wall timer across ticks; this policy does not parse or own it.
 */
object IdleStoppingOrphanPurgeAbortPolicy {
    /**
     * Returns a stable cause tag when the late abort must be refused; otherwise null (clear allowed).
     */
    fun abortCause(
        armedGen: Long,
        currentGen: Long,
        geoSwitchInFlight: Boolean,
        hasRuntimeHandle: Boolean,
        ownerRunning: Boolean,
        vpnState: IdleStoppingOrphanVpnShape,
        /** True while the connect job is still active. */
        connectJobActive: Boolean,
    ): String? {
        // The generation check runs first, so a stale arm is refused even when nothing is live.
        if (armedGen != currentGen) return "stale_gen"
        if (geoSwitchInFlight) return "geo_switch_in_flight"
        // A runtime handle alone does not refuse here. The Connecting and Reconnecting branches
        // below weigh it on its own.
        if (hasRuntimeHandle && ownerRunning) return "live_runtime_running"
        return when (vpnState) {
            IdleStoppingOrphanVpnShape.Connected -> "product_connected"
            // Connecting refuses only while the job runs. A stalled Connecting with no job lets
            // the clear go ahead.
            IdleStoppingOrphanVpnShape.Connecting ->
                if (connectJobActive) "connecting_job_active" else null
            IdleStoppingOrphanVpnShape.ReconnectingNonSwitch ->
                if (hasRuntimeHandle || connectJobActive) "reconnecting_live_or_job" else null
            // Every shape that is not named falls through to allowing the clear.
            IdleStoppingOrphanVpnShape.Other -> null
        }
    }
}
