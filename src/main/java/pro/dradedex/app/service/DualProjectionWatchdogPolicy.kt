package pro.dradedex.app.service

/**
 * Detects the dual-projection dead-end: product state stuck RECONNECTING while the
 * internal state is idle, the VPN is intended on, and no reconnect is in progress.
 *
 * This policy only decides; it never restores routes or changes settings.
 */
object DualProjectionWatchdogPolicy {
    /**
     * Stall signal fires once the dual projection has lasted at least this long, e.g. 3000 ms
     * elapsed fires, 2999 ms does not.
     */
    const val DEFAULT_THRESHOLD_MS: Long = 3_000L

    /** Log marker emitted with a stall signal. */
    const val LOG_MARKER: String = "[H1-DP] dual_projection_stall"

    enum class Action {
        NONE,
        EMIT_STALL_SIGNAL,
    }

    data class Decision(
        val action: Action,
        val reason: String,
        val dualProjectionElapsedMs: Long,
    )

    /**
     * An absent latch (0) must not suppress; a latch suppresses only while
     * 0 < age < TTL.
     */
    fun isLatchSuppressing(
        latchAgeMs: Long,
        latchTtlMs: Long = 30_000L,
    ): Boolean = latchAgeMs > 0L && latchAgeMs < latchTtlMs

    /**
     * A connect in flight or a live latch (within TTL) counts as a legitimate reconnect.
     */
    fun evaluate(
        productIsReconnecting: Boolean,
        internalIsIdle: Boolean,
        intentOn: Boolean,
        connectInFlight: Boolean,
        internalReconnectLatchAgeMs: Long,
        dualProjectionElapsedMs: Long,
        thresholdMs: Long = DEFAULT_THRESHOLD_MS,
        latchTtlMs: Long = 30_000L,
    ): Decision {
        // Checks run in a fixed order and the first failing one names the reason, so reordering
        // changes which reason is reported.
        if (!productIsReconnecting) {
            return Decision(Action.NONE, "product_not_reconnecting", dualProjectionElapsedMs)
        }
        if (!internalIsIdle) {
            return Decision(Action.NONE, "internal_not_idle", dualProjectionElapsedMs)
        }
        if (!intentOn) {
            return Decision(Action.NONE, "intent_off", dualProjectionElapsedMs)
        }
        if (connectInFlight) {
            return Decision(Action.NONE, "connect_in_flight", dualProjectionElapsedMs)
        }
        // A latch age of 0 means no latch and does not suppress; an age at or past the TTL is
        // treated as stale, e.g. 30000 ms with the default TTL no longer suppresses.
        if (isLatchSuppressing(internalReconnectLatchAgeMs, latchTtlMs)) {
            return Decision(Action.NONE, "internal_reconnect_in_progress", dualProjectionElapsedMs)
        }
        // The comparison is strict, so elapsed equal to the threshold emits the signal.
        if (dualProjectionElapsedMs < thresholdMs) {
            return Decision(Action.NONE, "within_threshold", dualProjectionElapsedMs)
        }
        // Reached only when all preconditions hold and no reconnect is in flight or latched.
        return Decision(Action.EMIT_STALL_SIGNAL, "dual_projection_stall", dualProjectionElapsedMs)
    }
}
