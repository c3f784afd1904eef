package pro.dradedex.app.service

/**
 * Abort terminal latch: after an abort, runtime re-arm stays suppressed while the
 * latch is set, with an optional absolute ceiling measured from the first arm.
 */
internal object AbortTerminalLatchPolicy {

    /** Logcat marker. */
    const val LOG_MARKER: String = "[ABORT_TERMINAL_LATCH]"

    /** Default latch window from now. */
    const val LATCH_MS: Long = 30_000L

    /** Ceiling for the total hold measured from the first arm. */
    const val MAX_HOLD_MS: Long = 90_000L

    /** Next absolute latch deadline from now. */
    fun nextUntilMs(nowMs: Long, latchMs: Long = LATCH_MS): Long = nowMs + latchMs

    /** Latch is armed (non-zero deadline) → suppress runtime re-arm. */
    fun shouldSuppressRearm(untilMs: Long): Boolean = untilMs != 0L

    /** True when the hold from first arm has reached [maxHoldMs]. */
    fun isCeilingExceeded(
        armedAtMs: Long,
        nowMs: Long,
        maxHoldMs: Long = MAX_HOLD_MS,
    ): Boolean = armedAtMs > 0L && nowMs - armedAtMs >= maxHoldMs
}
