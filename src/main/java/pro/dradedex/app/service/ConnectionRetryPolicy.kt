package pro.dradedex.app.service

/**
 * Centralized retry policy for VPN connections.
 * Single source of truth for all retry-related constants and logic.
 */
object ConnectionRetryPolicy {

    // ═══════════════════════════════════════════════════════════════════════════
    // Retry Limits
    // ═══════════════════════════════════════════════════════════════════════════

    /** Maximum number of retry attempts in the initialConnect loop */
    const val MAX_RETRY_ATTEMPTS = 8

    /** Maximum total retry duration in milliseconds (5 minutes) */
    const val MAX_RETRY_DURATION_MS = 300_000L // 5 minutes

    /** Maximum backoff time between retries */
    const val MAX_BACKOFF_MS = 10_000L // 10 seconds

    // ═══════════════════════════════════════════════════════════════════════════
    // Reconnection Policy
    // ═══════════════════════════════════════════════════════════════════════════

    /** Every N retries, recreate TUN to clear stale routes */
    const val TUN_RECREATION_INTERVAL = 5

    /** Cooldown after disconnect for sing-box teardown. */
    const val POST_DISCONNECT_COOLDOWN_MS = 100L // sing-box socket cleanup

    // ═══════════════════════════════════════════════════════════════════════════
    // Network Monitoring
    // ═══════════════════════════════════════════════════════════════════════════

    /** Debounce for network lost events */
    const val NETWORK_LOST_DEBOUNCE_MS = 300L // 300ms to allow network stabilization

    /** Timeout for waiting for network to stabilize after NETWORK_LOST */
    const val NETWORK_WAIT_TIMEOUT_MS = 60_000L // 60 seconds

    /** Timeout for network recovery */
    const val NETWORK_RECOVERY_TIMEOUT_MS = 600_000L // 10 minutes

    // ═══════════════════════════════════════════════════════════════════════════
    // Discovery & Failover
    // ═══════════════════════════════════════════════════════════════════════════

    /** Maximum failover attempts to other nodes */
    const val MAX_FAILOVER_ATTEMPTS = 2

    /** Geo switch connection timeout */
    const val GEO_SWITCH_TIMEOUT_MS = 8_000L // 8 seconds

    // ═══════════════════════════════════════════════════════════════════════════
    // Foreground Service Lifecycle
    // ═══════════════════════════════════════════════════════════════════════════

    /** Delay before attempting connection in VpnLogClientService - let socket appear. */
    const val LOG_CLIENT_RECONNECT_DELAY_MS = 2_000L

    // ═══════════════════════════════════════════════════════════════════════════
    // Circuit Breaker
    // ═══════════════════════════════════════════════════════════════════════════

    /** Circuit breaker: maximum reconnect cycles before pause */
    const val MAX_RECONNECT_CYCLES = 5

    /** Circuit breaker: time window to track cycles */
    const val CIRCUIT_BREAKER_WINDOW_MS = 5_000L // 5 seconds

    /** Circuit breaker: cooldown period after pause */
    const val CIRCUIT_BREAKER_COOLDOWN_MS = 10_000L // 10 seconds

    /** Circuit breaker threshold (cycles before pause) */
    const val CIRCUIT_BREAKER_THRESHOLD = 10

    // ═══════════════════════════════════════════════════════════════════════════
    // Timeout Policies
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * Global timeout for initial connection attempt (ms).
     * Should be less than MAX_RETRY_DURATION_MS to ensure we don't hang forever.
     */
    const val CONNECTION_TIMEOUT_MS = 15_000L // 15 seconds

    /**
     * Max time to wait in a "suspended" / "paused" state waiting for network.
     * Value: Long.MAX_VALUE, i.e. wait without limit until the network appears.
     */
    const val MAX_AUTO_RECONNECT_WAIT_MS = Long.MAX_VALUE

    /** Upper bound for the paused-recovery backoff. */
    const val PAUSE_STALE_REARM_WALL_MS = 90_000L

    // Backoff for the pause-wait re-arm only (capped by PAUSE_STALE_REARM_WALL_MS).
    fun pausedRecoveryBackoffMs(attemptNumber: Int): Long {
        // Attempt 1 waits 5 s, 2 waits 15 s, 3 waits 30 s, 4 waits 60 s; attempts 5 and up would
        // give 120 s and 300 s but are capped to 90 s.
        val schedule = longArrayOf(5_000L, 15_000L, 30_000L, 60_000L, 120_000L, 300_000L)
        // Attempt 0 or below uses the first step, and anything past the end reuses the last.
        val idx = (attemptNumber - 1).coerceIn(0, schedule.lastIndex)
        return schedule[idx].coerceAtMost(PAUSE_STALE_REARM_WALL_MS)
    }

    /**
     * Fast-retry delays for the *active* (non-paused) reconnect loop.
     */
    val ACTIVE_RECONNECT_DELAYS = longArrayOf(500L, 1_000L, 2_000L)

    /**
     * Watchdog timeout for the sing-box reconnect.
     */
    const val SINGBOX_RECONNECT_WATCHDOG_MS = 5_000L // 5 seconds

    // ═══════════════════════════════════════════════════════════════════════════
    // Backoff Calculation
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * Compute exponential backoff for retry attempts.
     * Caps at MAX_BACKOFF_MS to prevent excessive waits.
     *
     * @param attemptNumber 1-based attempt number (1, 2, 3, ...)
     * @return Delay in milliseconds before next retry
     */
    fun computeBackoff(attemptNumber: Int): Long {
        // The 10 s cap is passed in here, so changing MAX_BACKOFF_MS changes every computed delay.
        return SingBoxLogParser.computeBackoff(attemptNumber, MAX_BACKOFF_MS)
    }

    /**
     * Check if a retry should be attempted based on error type and attempt count.
     *
     * @param exception The error that occurred
     * @param attemptNumber Current attempt number (1-based)
     * @param totalElapsedMs Total time elapsed since first attempt
     * @param discoveryFailed Whether discovery endpoint failed
     * @return True if retry should be attempted
     */
    fun canRetry(
        exception: Throwable,
        attemptNumber: Int,
        totalElapsedMs: Long,
        discoveryFailed: Boolean
    ): Boolean {
        // Checked before the error type, so attempt 8 or later, or 300 s elapsed, stops retrying
        // even on a retryable error.
        if (attemptNumber >= MAX_RETRY_ATTEMPTS) return false
        if (totalElapsedMs >= MAX_RETRY_DURATION_MS) return false
        return SingBoxLogParser.shouldRetry(exception, discoveryFailed)
    }

    /**
     * Check if TUN should be recreated before this retry attempt.
     *
     * @param attemptNumber 1-based attempt number
     * @return True if TUN should be recreated
     */
    fun shouldRecreateTun(attemptNumber: Int): Boolean {
        // True on attempts 5, 10, 15 and so on; the positive check keeps attempt 0 from matching,
        // since 0 % 5 is 0.
        return attemptNumber > 0 && attemptNumber % TUN_RECREATION_INTERVAL == 0
    }
}
