package pro.dradedex.app.service

/**
 * Pure guard for a dead tunnel while the system Always-on VPN is set to this app:
 * instead of resting in a quiet hold, surface an instruction to the user.
 *
 * Behaviour:
 *   - connect intent off → never fire (reason `intent_off`).
 *   - always-on not ours → never fire (reason `always_on_not_us`).
 *   - no dead-tunnel hold → never fire (reason `tunnel_not_dead_hold`).
 *   - otherwise → surface the instruction; lockdown picks the lockdown wording.
 */
internal object AlwaysOnDeadTunnelPolicy {

    /** User-facing health label for the non-protective posture. */
    const val STATUS_LABEL = "NOT PROTECTED"

    /** User-facing instruction when always-on is ours and the tunnel is dead. */
    const val USER_INSTRUCTION =
        "Tunnel is not protecting traffic. Disconnect here, or turn off Always-on VPN in system settings."

    /** Lockdown variant of [USER_INSTRUCTION]. */
    const val USER_INSTRUCTION_LOCKDOWN =
        "Always-on lockdown is on and the tunnel is dead. Disconnect here, or disable Always-on / lockdown in system VPN settings."

    /** What the service should do with this decision. */
    enum class Action {
        /** Nothing to surface. */
        NONE,

        /** Always-on VPN is ours and the tunnel is dead → surface the user instruction. */
        SURFACE_INSTRUCTION,
    }

    /** Full decision payload of a single pure call. */
    data class Decision(
        val action: Action,
        /** Stable reason code. */
        val reason: String,
        /** System lockdown ("Block connections without VPN"). */
        val lockdown: Boolean,
        /** User-facing instruction matching the lockdown state. */
        val instruction: String,
    )

    /**
     * Core guard. Pure: no IO, no Android, no clock.
     *
     * @param alwaysOnForUs [AlwaysOnVpnSnapshot.enabledForUs].
     * @param lockdown [AlwaysOnVpnSnapshot.lockdown].
     * @param deadTunnelHold Result of [isDeadTunnelHold].
     * @param intentOn The user's connect intent is on.
     */
    fun evaluate(
        alwaysOnForUs: Boolean,
        lockdown: Boolean,
        deadTunnelHold: Boolean,
        intentOn: Boolean,
    ): Decision {
        /**
         * Guards run in a fixed order, so the reason reported is the first failing one: with
         * intent off the reason is always intent_off, even when always-on is not ours. Non-firing
         * decisions still carry the plain instruction, not the lockdown wording.
         */
        if (!intentOn) return Decision(Action.NONE, "intent_off", lockdown, USER_INSTRUCTION)

        // Not our Always-on VPN → nothing on this device to resolve.
        if (!alwaysOnForUs) return Decision(Action.NONE, "always_on_not_us", lockdown, USER_INSTRUCTION)

        /**
         * Lockdown never blocks firing; it only picks the reason code and the wording on the
         * firing path.
         */
        if (!deadTunnelHold) return Decision(Action.NONE, "tunnel_not_dead_hold", lockdown, USER_INSTRUCTION)

        // Our always-on VPN + dead tunnel → surface the external resolution.
        return Decision(
            Action.SURFACE_INSTRUCTION,
            if (lockdown) "always_on_lockdown_dead_tunnel" else "always_on_dead_tunnel",
            lockdown,
            if (lockdown) USER_INSTRUCTION_LOCKDOWN else USER_INSTRUCTION,
        )
    }

    /**
     * Dead-tunnel hold: an incomplete engine stop, or active silence recovery with
     * either a sticky/silence pause or a connection without fresh proof.
     */
    fun isDeadTunnelHold(
        engineStopIncomplete: Boolean,
        silenceRecoveryActive: Boolean,
        pausedStickyOrSilence: Boolean,
        connectedWithoutFreshProof: Boolean,
    ): Boolean {
        // An incomplete engine stop counts as dead even without silence recovery, so it is checked
        // before the recovery gate.
        if (engineStopIncomplete) return true
        // Pause and missing-proof signals count only while silence recovery is active; outside it
        // they never make a hold.
        if (!silenceRecoveryActive) return false
        return pausedStickyOrSilence || connectedWithoutFreshProof
    }
}
