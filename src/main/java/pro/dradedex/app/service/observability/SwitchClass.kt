package pro.dradedex.app.service.observability

/**
 * Switch classes; each producer maps onto exactly one class.
 */
enum class SwitchClass {
    /**
     * Each prefix letter names its class: protocol, geo, wake and runtime data plane.
     */
    P_PROTOCOL,
    G_GEO,
    W_WAKE,
    R_RUNTIME_DP,
    KILL_SWITCH,
    USER,
    /**
     * Fallback for a switch with no known class.
     */
    UNKNOWN,
}
