/*
 * Decides what to do when a tunnel reports connected but has no Layer B proof of traffic: hold,
 * restart once, or give up as terminal. evaluate measures time from the connection start,
 * evaluateEpisode measures it from when proof was lost, and resolveDeadlineAnchorMs picks the
 * later of those two anchors. GenerationRestartToken limits the restart to one per connection
 * generation. The remaining helpers decide reprobe timing and whether a state may be shown as
 * protected, and any positive lastProofAtMs counts as proof.
 */
package pro.dradedex.app.service

object HonestLayerBDeadlinePolicy {

    const val NO_PROOF_DEADLINE_MS: Long = 45_000L
    const val POST_RESTART_GRACE_MS: Long = 20_000L
    const val DEFAULT_HONEST_PROOF_REFRESH_PERIOD_MS: Long = 25_000L

    enum class Action {
        HOLD,
        RESTART_ONCE,
        TERMINAL,
    }

    data class Decision(
        val action: Action,
        val elapsedSinceConnectedMs: Long,
        val reason: String,
    )

    /**
     * Checks run in a fixed order: no connection, then any recorded proof, then a degraded TUN
     * forwarder, and each of these holds before any timing is considered.
     */
    fun evaluate(
        connectedSinceMs: Long,
        lastProofAtMs: Long,
        restartAlreadyUsed: Boolean,
        nowMs: Long,
        noProofDeadlineMs: Long = NO_PROOF_DEADLINE_MS,
        postRestartGraceMs: Long = POST_RESTART_GRACE_MS,
        tunForwarderDegraded: Boolean = false,
    ): Decision {
        if (connectedSinceMs <= 0L) {
            return Decision(Action.HOLD, 0L, "not_connected")
        }
        val elapsed = nowMs - connectedSinceMs

        if (lastProofAtMs > 0L) {
            return Decision(Action.HOLD, elapsed, "proof_present")
        }

        if (tunForwarderDegraded) {
            return Decision(Action.HOLD, elapsed, "tun_forwarder_degraded")
        }

        if (!restartAlreadyUsed) {
            // Example: connected at 1000, now 47000, no proof and restart unused gives elapsed
            // 46000, which is past the 45000 deadline, so the result is RESTART_ONCE.
            return if (elapsed >= noProofDeadlineMs) {
                Decision(Action.RESTART_ONCE, elapsed, "no_proof_deadline")
            } else {
                Decision(Action.HOLD, elapsed, "within_deadline")
            }
        }

        /**
         * After the restart, the limit is the deadline plus the grace period, both counted from
         * the connection start, so with defaults TERMINAL comes at elapsed 65000.
         */
        return if (elapsed >= noProofDeadlineMs + postRestartGraceMs) {
            Decision(Action.TERMINAL, elapsed, "no_proof_after_restart")
        } else {
            Decision(Action.HOLD, elapsed, "post_restart_grace")
        }
    }

    fun evaluateEpisode(
        proofLostAtMs: Long,
        lastProofAtMs: Long,
        restartAlreadyUsed: Boolean,
        restartStartedAtMs: Long,
        nowMs: Long,
        noProofDeadlineMs: Long = NO_PROOF_DEADLINE_MS,
        postRestartGraceMs: Long = POST_RESTART_GRACE_MS,
        tunForwarderDegraded: Boolean = false,
    ): Decision {
        if (proofLostAtMs <= 0L) {
            return Decision(Action.HOLD, 0L, "no_episode")
        }
        val elapsed = nowMs - proofLostAtMs
        if (lastProofAtMs > 0L) {
            return Decision(Action.HOLD, elapsed, "proof_present")
        }
        if (tunForwarderDegraded) {
            return Decision(Action.HOLD, elapsed, "tun_forwarder_degraded")
        }
        if (!restartAlreadyUsed) {
            return if (elapsed >= noProofDeadlineMs) {
                Decision(Action.RESTART_ONCE, elapsed, "no_proof_deadline")
            } else {
                Decision(Action.HOLD, elapsed, "within_deadline")
            }
        }
        // Unlike evaluate, grace here counts from the restart start when it is known: a restart at
        // 50000 gives HOLD at 69000 and TERMINAL at 70000, while the reported elapsed still counts
        // from proof loss.
        val graceStart = if (restartStartedAtMs > 0L) restartStartedAtMs else proofLostAtMs
        return if (nowMs - graceStart >= postRestartGraceMs) {
            Decision(Action.TERMINAL, elapsed, "no_proof_after_restart")
        } else {
            Decision(Action.HOLD, elapsed, "post_restart_grace")
        }
    }

    fun nextHonestReprobeDelayMs(
        proofFresh: Boolean,
        tunForwarderBindFailed: Boolean,
        catchUpDelayMs: Long,
        refreshPeriodMs: Long = DEFAULT_HONEST_PROOF_REFRESH_PERIOD_MS,
    ): Long = when {
        // A forwarder bind failure forces the catch-up delay even when proof is fresh.
        tunForwarderBindFailed -> catchUpDelayMs
        proofFresh -> refreshPeriodMs
        else -> catchUpDelayMs
    }

    fun resolveDeadlineAnchorMs(connectedSinceMs: Long, proofLostAtMs: Long): Long = when {
        // Values of zero or below mean unset; when both are set the later one wins, so 1000 and
        // 8000 give 8000.
        connectedSinceMs <= 0L -> proofLostAtMs
        proofLostAtMs <= 0L -> connectedSinceMs
        else -> maxOf(connectedSinceMs, proofLostAtMs)
    }

    fun terminalDetails(): String =
        "Tunnel connected but no traffic is flowing. Try a different server."

    /**
     * Tracks whether the single restart has been used for a connection
     * generation; moving to a new generation resets it.
     */
    data class GenerationRestartToken(
        val generation: Long,
        val restartUsed: Boolean = false,
    ) {
        data class ConsumeResult(
            val token: GenerationRestartToken,
            val consumed: Boolean,
        )

        fun tryConsume(): ConsumeResult {
            /**
             * Returns a new token rather than changing this one, so callers must keep the returned
             * token or the restart can be consumed again.
             */
            if (restartUsed) return ConsumeResult(this, false)
            return ConsumeResult(copy(restartUsed = true), true)
        }

        /**
         * A different generation gets a fresh token, which re-arms the restart; the same
         * generation keeps the current token, used or not.
         */
        fun onGeneration(nextGeneration: Long): GenerationRestartToken =
            if (nextGeneration == generation) this else GenerationRestartToken(nextGeneration, restartUsed = false)
    }

    fun hasHonestLayerBProof(lastProofAtMs: Long): Boolean = lastProofAtMs > 0L

    /** A successful soft-ok probe alone is not Layer B proof. */
    fun isProtectedEligible(lastProofAtMs: Long, softOkProbeSucceeded: Boolean = false): Boolean {
        if (softOkProbeSucceeded && !hasHonestLayerBProof(lastProofAtMs)) return false
        return hasHonestLayerBProof(lastProofAtMs)
    }

    /** True when the decision must not be presented as a protected state. */
    fun forbidsFakeProtected(
        decision: Decision,
        lastProofAtMs: Long,
        softOkProbeSucceeded: Boolean = false,
    ): Boolean {
        // Getting past this check means lastProofAtMs is zero or below, so the last clause also
        // makes every HOLD reason return true.
        if (isProtectedEligible(lastProofAtMs, softOkProbeSucceeded)) return false
        return when (decision.action) {
            Action.RESTART_ONCE, Action.TERMINAL -> true
            Action.HOLD -> decision.reason == "tun_forwarder_degraded"
                || decision.reason == "within_deadline"
                || decision.reason == "post_restart_grace"
                || decision.reason == "not_connected"
                || !hasHonestLayerBProof(lastProofAtMs)
        }
    }

    /**
     * Example: a 25000 period against a 30000 TTL passes, while a zero period or one longer than
     * the TTL fails.
     */
    fun honestReprobePeriodSatisfiesTtl(
        periodMs: Long,
        ttlMs: Long,
    ): Boolean = periodMs > 0L && periodMs <= ttlMs

    fun shouldKeepHonestProofProducerArmed(
        intentOn: Boolean,
        connectionCancelled: Boolean,
        connectedOrAwaitingDataExchange: Boolean,
    ): Boolean = intentOn && !connectionCancelled && connectedOrAwaitingDataExchange

    /** Soft-ok clearnet probes never count as Layer B proof. */
    fun mayRecordAsHonestLayerBProof(isSoftOkClearnetProbe: Boolean): Boolean =
        !isSoftOkClearnetProbe
}
