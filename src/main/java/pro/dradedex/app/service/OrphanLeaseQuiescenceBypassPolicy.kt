/*
 * Decides whether a teardown reason may bypass the quiescence lease. shouldAllow accepts only
 * reasons passing isCandidateReason, with the VPN intended on, the off latch disarmed, a residual
 * present and a matching generation, and refuses when alreadyBypassedKey is set. bypassKey formats
 * a key as "generation|reason".
 */
package pro.dradedex.app.service

/**
 * Narrow quiescence-lease bypass for wedged orphan/current-runtime teardown paths.
 */
internal object OrphanLeaseQuiescenceBypassPolicy {

    fun isCandidateReason(reason: String): Boolean =
        reason == "idle_stopping_orphan" ||
            reason.startsWith("idle_stopping_orphan/") ||
            reason == "teardown_lease_expired" ||
            reason.startsWith("teardown_lease_expired/")

    fun bypassKey(generation: Long, reason: String): String =
        "$generation|$reason"

    fun shouldAllow(
        reason: String,
        vpnIntendedOn: Boolean,
        userOffLatchArmed: Boolean,
        residualPresent: Boolean,
        currentGeneration: Long,
        wedgedGeneration: Long?,
        alreadyBypassedKey: Boolean,
    ): Boolean {
        if (!isCandidateReason(reason)) return false
        if (!vpnIntendedOn || userOffLatchArmed) return false
        if (!residualPresent) return false
        // A null wedgedGeneration matches any current generation. For example, current 7 with
        // wedged 6 is refused, while current 7 with wedged null passes.
        if (currentGeneration != (wedgedGeneration ?: currentGeneration)) return false
        return !alreadyBypassedKey
    }
}
