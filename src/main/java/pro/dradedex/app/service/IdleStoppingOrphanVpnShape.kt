package pro.dradedex.app.service

/** Bounded VPN shape for orphan-sink late-abort classification. */
enum class IdleStoppingOrphanVpnShape {
    /**
     * Adding a value forces IdleStoppingOrphanPurgeAbortPolicy.abortCause to handle it, because
     * its exhaustive when has no else branch.
     */
    Connected,
    Connecting,
    ReconnectingNonSwitch,
    Other,
}
