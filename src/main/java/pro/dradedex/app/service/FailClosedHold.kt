package pro.dradedex.app.service

/**
 * Fail-closed steering hold; [stickyAcrossReconnect] decides whether it survives
 * the start of a new connection attempt.
 */
data class FailClosedHold(
    val reason: FailClosedHoldReason,
    val stickyAcrossReconnect: Boolean,
    val armedAtMs: Long,
) {
    /**
     * True while a layer-B deadline restart must not proceed: for a bind hold and
     * for the [FailClosedHoldReason.MID_RESTART_CLEAR_NET] window.
     */
    fun blocksLayerBDeadlineRestart(): Boolean =
        when (reason) {
            // Both reasons block; adding a new enum value forces this exhaustive when to be
            // updated.
            FailClosedHoldReason.TUN_FORWARDER_BIND,
            FailClosedHoldReason.MID_RESTART_CLEAR_NET,
            -> true
            // A missing-proof hold leaves the layer-B deadline restart free to proceed.
            FailClosedHoldReason.ADE_NO_PROOF -> false
        }
}
