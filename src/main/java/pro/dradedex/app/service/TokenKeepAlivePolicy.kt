package pro.dradedex.app.service

/**
 * All values are milliseconds except MAX_RETRIES, which is a count.
 */
object TokenKeepAlivePolicy {
    /** Refresh JWT if expiring within this window. */
    const val THRESHOLD_MS = 5 * 60_000L

    /** How often to check token expiry (ms). */
    const val POLL_INTERVAL_MS = 60_000L

    /** Max consecutive refresh failures. */
    const val MAX_RETRIES = 3

    /** Base retry delay (ms). */
    const val RETRY_BASE_MS = 10_000L

    /** Before deep sleep, refresh if the token expires within 4 h. */
    const val DOZE_ENTER_REFRESH_THRESHOLD_MS = 4 * 3600_000L
}
