package pro.dradedex.app.service

/**
 * Pure predicate that decides whether the residual-purge watchdog must be SUPPRESSED this tick
 * because a residual-purge hold is already in progress: the purge job, the retry-probe job, or
 * a connect-failure purge. [gateHoldActive] does not affect the result.
 */
object ResidualPurgeDuringHoldPolicy {
    /**
     * gateHoldActive is accepted but ignored, so an active gate hold alone never suppresses the
     * watchdog.
     */
    fun shouldSuppressResidualWatchdog(
        purgeJobActive: Boolean,
        retryProbeJobActive: Boolean,
        gateHoldActive: Boolean,
        connectFailurePurgeInFlight: Boolean = false,
    ): Boolean = purgeJobActive || retryProbeJobActive || connectFailurePurgeInFlight
}
