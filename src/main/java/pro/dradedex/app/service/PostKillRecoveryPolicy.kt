package pro.dradedex.app.service

/**
 * Decides the post-process-death recovery action from the persisted state, whether a runtime
 * handle is present, and how long the state has been held. Extracted as a pure function so every
 * state class is unit-traceable.
 *
 * CONNECTING/RECONNECTING/DISCONNECTING without a runtime handle are healed from
 * [MIN_NO_RUNTIME_HEAL_MS]; with a runtime handle they are healed from the given
 * `stuckWithRuntimeMs` (default [STUCK_WITH_RUNTIME_MS]).
 */
internal object PostKillRecoveryPolicy {

    /** Grace before a handle-less in-flight state is healed. */
    const val MIN_NO_RUNTIME_HEAL_MS: Long = 30_000L

    /** Default grace before an in-flight state with a runtime handle is healed. */
    const val STUCK_WITH_RUNTIME_MS: Long = 60_000L

    /** Product state vocabulary mirrored from `MeshStateOrchestrator.VpnState`. */
    enum class StateKind { DISCONNECTED, ERROR, CONNECTED, CONNECTING, RECONNECTING, DISCONNECTING, OTHER }

    enum class Decision {
        /** Leave alone. */
        SKIP_HEALTHY,
        /** Still idle: resume the networks. */
        CONNECT_IDLE,
        /** Dead in-flight transaction: heal it. */
        HEAL_STUCK,
    }

    /**
     * @param stateAgeMs now − in-memory state timestamp, or null when the state carries no
     * timestamp (an in-flight state without one is not healed by age).
     */
    fun decide(
        state: StateKind,
        hasRuntimeHandle: Boolean,
        stateAgeMs: Long?,
        stuckWithRuntimeMs: Long = STUCK_WITH_RUNTIME_MS,
        userSwitchInFlight: Boolean = false,
    ): Decision {
        // A user switch in flight owns the transaction — leave it alone.
        if (userSwitchInFlight) return Decision.SKIP_HEALTHY
        return when (state) {
            // The idle states always resume the networks regardless of the runtime handle, unless
            // a user switch is in flight.
            StateKind.DISCONNECTED, StateKind.ERROR -> Decision.CONNECT_IDLE
            StateKind.CONNECTED -> {
                if (hasRuntimeHandle) {
                    Decision.SKIP_HEALTHY
                } else {
                    // A handle-less CONNECTED state is treated as stale after process death.
                    Decision.HEAL_STUCK
                }
            }
            StateKind.CONNECTING, StateKind.RECONNECTING, StateKind.DISCONNECTING -> {
                if (!hasRuntimeHandle) {
                    // Only sustained presence past the no-runtime grace counts as a dead transaction.
                    if (stateAgeMs != null && stateAgeMs >= MIN_NO_RUNTIME_HEAL_MS) {
                        Decision.HEAL_STUCK
                    } else {
                        Decision.SKIP_HEALTHY
                    }
                } else {
                    // The threshold is inclusive. With the default, exactly 60,000 ms heals, so a
                    // handle gives twice the no-handle grace.
                    if (stateAgeMs != null && stateAgeMs >= stuckWithRuntimeMs) {
                        Decision.HEAL_STUCK
                    } else {
                        Decision.SKIP_HEALTHY
                    }
                }
            }
            StateKind.OTHER -> {
                // Unknown states are judged only by handle presence, just like CONNECTED.
                if (hasRuntimeHandle) Decision.SKIP_HEALTHY else Decision.HEAL_STUCK
            }
        }
    }
}
