/*
 * Lists nineteen reasons a VPN stop attempt can be attributed to, ranging from user disconnects
 * and geo switches to package events and probe failures, plus UNKNOWN.
 */
package pro.dradedex.app.service.observability

/**
 * StopReason carries the WHY of the stop attempt.
 */
enum class StopReason {
    USER_DISCONNECT,
    GEO_SWITCH,
    WAKE_RECOVERY,
    RUNTIME_DP,
    NET_BLOCKED,
    ZOMBIE_TUN,
    LIBBOX_JNI_TIMEOUT,
    CRASH_LOOP_GUARD,
    FORCE_RESET,
    ON_REVOKE,
    PROCESS_KILL_RECOVERY,
    UNINSTALL,
    PACKAGE_REPLACED,
    SHUTDOWN,
    HANDOVER_PROBE_FAILURE,
    REATTACH_PROBE_FAILURE,
    STALE_REATTACH,
    HONEST_LAYER_B_DEADLINE,
    UNKNOWN,
}
