package pro.dradedex.app.service

/**
 * Mutually-exclusive orphan classes for manual_reclick auto-escalate gating.
 */
enum class OrphanClass {
    /** No orphan state. */
    NONE,

    /**
     * Kernel VPN residual without a runtime handle, but with global or
     * current-instance TUN FD evidence.
     */
    KERNEL_RESIDUAL,

    /**
     * Kernel VPN residual with neither a runtime handle nor any TUN FD evidence.
     */
    FOOTPRINT_WITHOUT_OWNER,

    /**
     * Logical terminal with no active connect job, but the libbox runtime handle
     * still exists alongside the kernel residual.
     */
    LIVE_RUNTIME_UNOWNED,
}
