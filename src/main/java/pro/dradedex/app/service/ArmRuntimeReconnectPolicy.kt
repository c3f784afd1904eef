package pro.dradedex.app.service

import pro.dradedex.app.service.statemachine.SideEffect
import pro.dradedex.app.service.statemachine.TransitionResult

/**
 * Decides whether the runtime-reconnect arm latch stays set after a transition.
 * The latch is kept only when ingress accepted the event and the resulting
 * transition emitted a [SideEffect.RunTunnelRestartPreservingIntent]; anything
 * else rolls the latch back as an orphan.
 *
 * Pure — no Android, no service state.
 */
internal object ArmRuntimeReconnectPolicy {

    enum class ArmAction { KEEP_LATCH, ROLLBACK_ORPHAN }

    data class ArmDecision(
        val action: ArmAction,
        val reason: String,
    )

    /** Logcat marker — dropped arm (orphan rollback). */
    const val LOG_MARKER_ORPHAN_ROLLBACK: String = "[H1-R2c] arm_orphan_rollback"

    /** Logcat marker — latch cleared after TTL expired. */
    const val LOG_MARKER_TTL_EXPIRED: String = "[H1-R2d] latch_ttl_expired"

    /** Default age after which an armed latch counts as expired. */
    const val LATCH_TTL_MS: Long = 30_000L

    /**
     * Decide whether the raised latch stays armed.
     *
     * @param ingressAccepted Result of the ingress gate for this event;
     *   false → rollback.
     */
    fun evaluateArm(
        ingressAccepted: Boolean,
        transition: TransitionResult,
    ): ArmDecision {
        if (!ingressAccepted) {
            return ArmDecision(ArmAction.ROLLBACK_ORPHAN, "ingress_rejected")
        }
        // Any result other than Success rolls back; Ignored gets its own reason code so logs can
        // tell it apart from other outcomes.
        val success = transition as? TransitionResult.Success
            ?: return ArmDecision(
                ArmAction.ROLLBACK_ORPHAN,
                if (transition is TransitionResult.Ignored) "transition_ignored" else "transition_missing",
            )
        // One matching effect anywhere in the list is enough to keep the latch; order and
        // duplicates do not matter.
        val runs = success.sideEffects.any { effect ->
            effect is SideEffect.RunTunnelRestartPreservingIntent
        }
        return if (runs) {
            ArmDecision(ArmAction.KEEP_LATCH, "run_effect_present")
        } else {
            ArmDecision(ArmAction.ROLLBACK_ORPHAN, "no_run_tunnel_restart_effect")
        }
    }

    /** True when an armed timestamp is at least [ttlMs] old. */
    fun isLatchExpired(armedAtMs: Long, nowMs: Long, ttlMs: Long = LATCH_TTL_MS): Boolean {
        // A zero or negative timestamp means not armed, so it never counts as expired.
        if (armedAtMs <= 0L) return false
        // Expiry includes the boundary: armed at 1_000 with a 30_000 TTL, it is expired at 31_000.
        return nowMs - armedAtMs >= ttlMs
    }

    /** Age for diagnostics/tests. */
    fun latchAgeMs(armedAtMs: Long, nowMs: Long): Long =
        if (armedAtMs <= 0L) 0L else (nowMs - armedAtMs).coerceAtLeast(0L)
}
