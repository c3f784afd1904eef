package pro.dradedex.app.service

/**
 * Only TUN_FORWARDER_BIND is sticky and takes precedence in merges.
 */
enum class FailClosedHoldReason {
    /**
     * TUN forwarder could not bind/open on the tunnel. Sticky across reconnects.
     */
    TUN_FORWARDER_BIND,

    /** Confirm / reachability proof unavailable on promote path (no bind failure). */
    ADE_NO_PROOF,

    /**
     * Gap between clearing the net and a new VPN attempt arming a bind/ADE hold.
     * Blocks the layer-B restart gate and ranks below BIND on merges.
     */
    MID_RESTART_CLEAR_NET,
}
