package pro.dradedex.app.service.observability

/** Owner of a VPN lifecycle action. */
enum class Owner {
    /**
     * Current owners of a lifecycle action.
     */
    ORCHESTRATOR,
    KILL_SWITCH,
    USER,

    // Legacy owners
    LEGACY_VCM,
    /**
     * Owners kept from the legacy components named after them.
     */
    LEGACY_NRM,
    LEGACY_DPP,
    LEGACY_BOX_SERVICE,
    LEGACY_RECEIVER,
    LEGACY_SESSION_MANAGER,
    LEGACY_AUTH_REPOSITORY,

    /**
     * Fallback when no owner can be attributed.
     */
    UNKNOWN,
}
