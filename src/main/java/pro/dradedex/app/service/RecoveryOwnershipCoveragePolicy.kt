package pro.dradedex.app.service

/**
 * Pure/deterministic recovery-ownership coverage decision.
 *
 * This is a SAFE-SKIP predicate: `covered=true` means recovery-ownership is alive (awaiting
 * recovery, awaiting auto-reconnect, or the service-destroyed recovery is armed) and the caller
 * should take a degrade path instead of driving the state change itself.
 */
object RecoveryOwnershipCoveragePolicy {

    /**
     * @property covered whether any recovery owner is active.
     * @property detail which input produced the result, or `"none"`.
     */
    data class Result(val covered: Boolean, val detail: String)

    /**
     * The wire strings are the text forms of each phase; evaluate never reads them.
     */
    enum class Phase(val wire: String) {
        PAUSED("paused"),
        ACTIVE("active"),
    }

    fun evaluate(
        awaitingRecovery: Boolean,
        awaitingAutoReconnect: Boolean,
        serviceDestroyedRecoveryArmed: Boolean,
    ): Result {
        // Checked in fixed order, so when several owners are active, detail names only the first
        // match.
        if (awaitingRecovery) return Result(covered = true, detail = "awaitingRecovery")
        if (awaitingAutoReconnect) return Result(covered = true, detail = "awaitingAutoReconnect")
        if (serviceDestroyedRecoveryArmed) return Result(covered = true, detail = "serviceDestroyedRecoveryArmed")
        // "none" is returned only when all three inputs are false.
        return Result(covered = false, detail = "none")
    }
}
