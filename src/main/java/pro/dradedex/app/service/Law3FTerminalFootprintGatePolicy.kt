package pro.dradedex.app.service

/**
 * **Law3F (Law3 footprint)** terminal gate.
 *
 * **Authority:** denies Owner-gated PAUSED / STOPPED terminal publish when ownership was lost over
 * a still-live kernel footprint and the teardown window has elapsed; every other combination
 * allows terminal.
 *
 * **Scope (bounded):** service-layer composition of the owner-control serial gate + footprint
 * proof. This is **not** reason-code or lifecycle-kill-reason authority; callers retain their
 * existing external-reason truth carriers unchanged.
 */
object Law3FTerminalFootprintGatePolicy {

    /**
     * There are two outcomes only. Everything except the single deny row allows terminal.
     */
    enum class Decision {
        /** Kernel footprint clean (or carve-out path) — owner may publish terminal. */
        ALLOW_TERMINAL,

        /** DENY TERMINAL while footprint live — hold ownership / retry after stabilization. */
        DENY_TERMINAL_FOOTPRINT_LIVE,
    }

    /**
     * teardownWindowElapsed defaults to false. An Input built without it can never deny.
     */
    data class Input(
        /** Non-zero ESTABLISHED ribbon hints, tun ifindex, or orphan adopted kernel fd. */
        val kernelFootprintLive: Boolean,
        /** True when the footprint is no longer owned (owner did not dispose). */
        val ownershipLost: Boolean,
        /** True once the teardown window has elapsed. */
        val teardownWindowElapsed: Boolean = false,
    )

    /**
     * Primary Law3F decision table.
     *
     * Table:
     *
     * - Ownership lost + footprint live + teardown window elapsed → DENY_TERMINAL_FOOTPRINT_LIVE
     * - Ownership lost + footprint live + no teardown window → ALLOW_TERMINAL
     * - Footprint clean → ALLOW_TERMINAL
     * - Owner dispose (ownershipLost=false)          → ALLOW_TERMINAL (carve-out)
     */
    fun decide(input: Input): Decision {
        /**
         * The order of checks does not change the result. Deny needs all three flags true, and any
         * false flag allows.
         */
        if (!input.kernelFootprintLive) return Decision.ALLOW_TERMINAL
        if (!input.ownershipLost) return Decision.ALLOW_TERMINAL
        /**
         * Ownership lost over a live footprint still allows terminal until the teardown window has
         * elapsed.
         */
        if (!input.teardownWindowElapsed) return Decision.ALLOW_TERMINAL
        return Decision.DENY_TERMINAL_FOOTPRINT_LIVE
    }

    /**
     * Wired path: footprint liveness and ownership loss derived from [TunOwnershipSnapshot] via
     * [FootprintTruthPolicy].
     */
    fun decideFromSnap(
        snap: TunOwnershipSnapshot,
        teardownWindowElapsed: Boolean = false,
    ): Decision = decide(
        Input(
            kernelFootprintLive = FootprintTruthPolicy.kernelFootprintLive(snap),
            ownershipLost = FootprintTruthPolicy.isFootprintWithoutOwner(snap),
            teardownWindowElapsed = teardownWindowElapsed,
        ),
    )
}
