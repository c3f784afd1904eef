/*
 * Decides whether a self-kill may proceed by checking an input snapshot against fixed thresholds,
 * returning the first failing reason, or ALLOW when every check passes; the budget limits equal
 * the defaults of SelfKillBudget.overBudget.
 */
package pro.dradedex.app.service

/**
 * Proportionality choke for self-kill. Pure decision core.
 */
object SelfKillProportionalityPolicy {
    const val MIN_PROCESS_AGE_MS: Long = 20_000L
    const val MIN_FOOTPRINT_AGE_MS: Long = 1_500L
    const val MAX_KILLS_PER_BOOT: Int = 1
    const val MAX_KILLS_24H: Int = 2

    enum class Decision {
        ALLOW,
        DENY_FRESH_PROCESS,
        DENY_AGE,
        DENY_NO_REMEDY_YET,
        DENY_NO_WEDGE_EVIDENCE,
        DENY_BUDGET,
    }

    data class Input(
        val hasRuntimeHandle: Boolean,
        val ownerState: TunOwnerState,
        val footprintAgeMs: Long,
        val processAgeMs: Long,
        val remedyAttempted: Boolean,
        val remedySucceeded: Boolean,
        val intendedOn: Boolean,
        val killsThisBoot: Int,
        val kills24h: Int,
    )

    /**
     * Checks run in a fixed order and the first failure wins, so an exhausted budget reports
     * DENY_BUDGET even for a fresh process; ownerState and intendedOn are never read.
     */
    fun decide(input: Input): Decision {
        if (input.killsThisBoot >= MAX_KILLS_PER_BOOT || input.kills24h >= MAX_KILLS_24H) {
            return Decision.DENY_BUDGET
        }
        if (input.processAgeMs < MIN_PROCESS_AGE_MS) {
            return Decision.DENY_FRESH_PROCESS
        }
        /**
         * E.g. a footprint age of 1,499 gives DENY_AGE, while 1,500 passes on.
         */
        if (input.footprintAgeMs < MIN_FOOTPRINT_AGE_MS) {
            return Decision.DENY_AGE
        }
        if (!input.remedyAttempted) {
            return Decision.DENY_NO_REMEDY_YET
        }
        // A wedge is evidenced only by a live runtime handle whose attempted remedy did not succeed.
        if (!input.hasRuntimeHandle || input.remedySucceeded) {
            return Decision.DENY_NO_WEDGE_EVIDENCE
        }
        return Decision.ALLOW
    }
}
