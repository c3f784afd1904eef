package pro.dradedex.app.service

import java.util.Locale

/**
 * Decision gate for the "hold-then-fatal" stop-hold.
 *
 * When a discovery catchup-timeout fires mid core-restart, sibling outbounds can
 * rescue the same transient lookup. We hold a pre-arm grace BEFORE the fatal teardown so we never kill
 * protection while a sibling proof is still plausible.
 *
 * Default posture:
 *   - ONLY the internal core-apply (mid-restart hold) path enters eligibility.
 *   - Every other caller passes [internalReconnectInProgress]=false → [Action.RUN_EXISTING_FATAL].
 *
 * Pure + side-effect free so it is JVM-testable.
 */
object FatalDiscoveryTeardownPolicy {

    enum class Action {
        /** Defer the fatal and give sibling outbounds a chance first. */
        HOLD_SIBLING_FIRST,
        /** Run the existing immediate fatal path (no hold). */
        RUN_EXISTING_FATAL
    }

    data class Decision(val action: Action, val reason: String)

    enum class RescueAction {
        NO_OP_STALE_OR_CANCELLED,
        NO_OP_STOP_ARMED,
        NO_OP_RECOVERY_OWNED,
        NO_OP_MID_RESTART_HOLD,
        EVALUATE_GENERIC
    }

    /**
     * Case-insensitive substring match; the bare "kicked" term also matches "session_kicked", so
     * any message containing "kicked" counts.
     */
    fun sessionKickedLogMarker(msg: String): Boolean {
        val lower = msg.lowercase(Locale.ROOT)
        return "session_kicked" in lower ||
            "force_replace" in lower ||
            "kicked" in lower
    }

    fun accountSuspendedOrBannedLogMarker(msg: String): Boolean {
        val lower = msg.lowercase(Locale.ROOT)
        return "account_suspended" in lower ||
            "user_suspended" in lower ||
            "account_banned" in lower ||
            "user_banned" in lower
    }

    /**
     * Both underscore and space spellings are accepted, since the match is on raw log text.
     */
    fun tokenOrSessionExpiredLogMarker(msg: String): Boolean {
        val lower = msg.lowercase(Locale.ROOT)
        return "token_expired" in lower ||
            "token expired" in lower ||
            "session_expired" in lower ||
            "session expired" in lower
    }

    fun invalidCredentialsLogMarker(msg: String): Boolean {
        val lower = msg.lowercase(Locale.ROOT)
        return "invalid_credentials" in lower ||
            "invalid credentials" in lower
    }

    /** Combines the explicit error flags with the auth/account markers found in the log line. */
    fun isAuthOrAccountTerminalDiscoveryLog(
        msg: String,
        authRelatedDiscoveryFailure: Boolean,
        deviceLimitError: Boolean,
        deviceBlockedError: Boolean,
        subscriptionExpiredError: Boolean,
        quotaExceededError: Boolean
    ): Boolean =
        isAuthOrAccountTerminal(
            authRelatedDiscoveryFailure,
            deviceLimitError,
            deviceBlockedError,
            subscriptionExpiredError,
            quotaExceededError,
            sessionKickedLogMarker(msg),
            accountSuspendedOrBannedLogMarker(msg),
            tokenOrSessionExpiredLogMarker(msg),
            invalidCredentialsLogMarker(msg)
        )

    /**
     * @param failureGeneration generation the discovery failed for
     * @param connectionGeneration current connection generation at evaluation time
     * @param vpnIntendedOn whether the VPN is intended to be on
     * @param userOffLatch whether the user latched the VPN off
     * @param stopEngineKeepProtectionEnabled live feature flag for keeping protection while stopping the engine
     * @param internalReconnectInProgress core-apply recovery owns THIS generation (set only by the mid-restart caller)
     * @param hasIdentitySafeKeptPfd a valid protection PFD exists to keep
     * @param inConnectPipeline teardown runs inside the connect pipeline
     * @param isAuthOrAccountTerminal failure is auth/account-terminal → never handled by the sibling hold
     * @param stopRequested fatal stop already armed for this generation → sibling hold is meaningless
     * @param midRestartElapsedMs ms elapsed in the current mid-restart window (0 = first hit)
     * @param maxHoldMs safety bound for the whole hold window
     */
    fun evaluate(
        failureGeneration: Long,
        connectionGeneration: Long,
        vpnIntendedOn: Boolean,
        userOffLatch: Boolean,
        stopEngineKeepProtectionEnabled: Boolean,
        internalReconnectInProgress: Boolean,
        hasIdentitySafeKeptPfd: Boolean,
        inConnectPipeline: Boolean,
        isAuthOrAccountTerminal: Boolean,
        stopRequested: Boolean,
        midRestartElapsedMs: Long,
        maxHoldMs: Long = 30_000L
    ): Decision {
        // Default/posture fences — never hold outside the flagged mid-restart path.
        if (failureGeneration != connectionGeneration) {
            // A failure from an earlier generation must not hold the current connection, so stale
            // failures fall straight through to the fatal path.
            return Decision(Action.RUN_EXISTING_FATAL, "generation_mismatch")
        }
        if (!vpnIntendedOn) return Decision(Action.RUN_EXISTING_FATAL, "intent_off")
        if (userOffLatch) return Decision(Action.RUN_EXISTING_FATAL, "user_off")
        if (!stopEngineKeepProtectionEnabled) return Decision(Action.RUN_EXISTING_FATAL, "flag_off")
        // Only the mid-restart caller passes true here, so every other caller stops at this fence
        // and gets RUN_EXISTING_FATAL.
        if (!internalReconnectInProgress) return Decision(Action.RUN_EXISTING_FATAL, "no_mid_restart_owner")
        if (!hasIdentitySafeKeptPfd) return Decision(Action.RUN_EXISTING_FATAL, "unsafe_or_missing_pfd")
        if (!inConnectPipeline) return Decision(Action.RUN_EXISTING_FATAL, "outside_connect_pipeline")
        // Auth or account terminal failures cannot be rescued by a sibling outbound, so holding
        // would only delay the inevitable stop.
        if (isAuthOrAccountTerminal) return Decision(Action.RUN_EXISTING_FATAL, "auth_account_terminal")
        if (stopRequested) return Decision(Action.RUN_EXISTING_FATAL, "stop_already_armed")
        // The bound is inclusive: with the default 30000, an elapsed time of 29999 still holds and
        // 30000 runs the fatal.
        if (midRestartElapsedMs >= maxHoldMs) return Decision(Action.RUN_EXISTING_FATAL, "hold_bound_expired")
        // Reached only when all ten fences pass; the order of the fences above decides which
        // reason string is reported when several apply.
        return Decision(Action.HOLD_SIBLING_FIRST, "a1_kept_protection_sibling_first")
    }

    /** Hold bound helper: remaining time within the hold window. */
    fun remainingHoldMs(midRestartElapsedMs: Long, maxHoldMs: Long = 30_000L): Long =
        (maxHoldMs - midRestartElapsedMs).coerceAtLeast(0L)

    /**
     * Whether a urltest proof may cancel a pending same-generation hold: the generation must match,
     * the VPN must still be intended on (not user-latched-off, no stop armed), the mid-restart recovery
     * must own it, and the proof must be at/after hold start and come from a `urltest:` source.
     */
    fun isFreshUrltestProof(
        lastProofAtMs: Long,
        holdStartedAtMs: Long,
        proofSource: String,
        failureGeneration: Long,
        connectionGeneration: Long,
        vpnIntendedOn: Boolean,
        userOffLatch: Boolean,
        stopRequested: Boolean,
        internalReconnectInProgress: Boolean
    ): Boolean {
        if (failureGeneration != connectionGeneration) return false
        if (!vpnIntendedOn || userOffLatch || stopRequested) return false
        if (!internalReconnectInProgress) return false
        // Monotonic guard: a proof from before the hold started never approves a cancel.
        if (lastProofAtMs < holdStartedAtMs) return false
        // Equal timestamps count as fresh, so a proof recorded in the same millisecond the hold
        // started may cancel it.
        return isUrltestColonProofSource(proofSource)
    }

    /** Guard for the sibling discovery rescue: stale/cancelled first, then the owners that make it a no-op. */
    fun evaluateRescueGuard(
        connectionCancelled: Boolean,
        generationMatches: Boolean,
        stopRequested: Boolean,
        recoveryOwned: Boolean,
        midRestartDiscoveryHoldActive: Boolean
    ): RescueAction {
        // Staleness is checked before the stop and owner checks, so a cancelled or old connection
        // always reports stale even if a stop is also armed.
        if (connectionCancelled || !generationMatches) return RescueAction.NO_OP_STALE_OR_CANCELLED
        if (stopRequested) return RescueAction.NO_OP_STOP_ARMED
        if (recoveryOwned) return RescueAction.NO_OP_RECOVERY_OWNED
        if (midRestartDiscoveryHoldActive) return RescueAction.NO_OP_MID_RESTART_HOLD
        return RescueAction.EVALUATE_GENERIC
    }

    /**
     * Any single true flag makes the failure terminal; all flags after the first two default to
     * false so callers may pass only what they know.
     */
    fun isAuthOrAccountTerminal(
        authRelatedDiscoveryFailure: Boolean,
        deviceLimitError: Boolean,
        deviceBlockedError: Boolean = false,
        subscriptionExpiredError: Boolean = false,
        quotaExceededError: Boolean = false,
        sessionKickedError: Boolean = false,
        accountSuspendedOrBanned: Boolean = false,
        tokenOrSessionExpired: Boolean = false,
        invalidCredentials: Boolean = false
    ): Boolean =
        authRelatedDiscoveryFailure ||
            deviceLimitError ||
            deviceBlockedError ||
            subscriptionExpiredError ||
            quotaExceededError ||
            sessionKickedError ||
            accountSuspendedOrBanned ||
            tokenOrSessionExpired ||
            invalidCredentials

    /**
     * A running job for another generation does not count, so a new generation is never blocked by
     * an older hold.
     */
    fun isSameGenerationSiblingHoldActive(
        queryGeneration: Long,
        activeHoldGeneration: Long,
        holdJobActive: Boolean
    ): Boolean = holdJobActive && activeHoldGeneration == queryGeneration

    /**
     * Both the job identity and the generation must match, so a replaced job for the same
     * generation is not treated as the owner.
     */
    fun isSiblingHoldOwnerMatch(
        queryGeneration: Long,
        snapGeneration: Long,
        snapJobMatchesExpected: Boolean
    ): Boolean = snapJobMatchesExpected && snapGeneration == queryGeneration

    /**
     * Clearing requires the same job and generation, so a late clear from an older owner cannot
     * wipe a newer hold.
     */
    fun shouldClearSiblingHoldOwner(
        activeHoldGeneration: Long,
        clearingGeneration: Long,
        activeJobIsThisOwner: Boolean
    ): Boolean = activeJobIsThisOwner && activeHoldGeneration == clearingGeneration

    /**
     * Re-arm anti-spin: skip when this generation was already consumed, or a hold job for the
     * same generation is still active.
     */
    fun shouldSkipSiblingHoldReArm(
        forGeneration: Long,
        consumedGeneration: Long,
        activeHoldGeneration: Long = -1L,
        holdJobActive: Boolean = false
    ): Boolean =
        consumedGeneration == forGeneration ||
            (holdJobActive && activeHoldGeneration == forGeneration)

    /** Only proof sources of the form `urltest:{tag}` may approve a hold cancel. */
    fun isUrltestColonProofSource(proofSource: String): Boolean =
        proofSource.startsWith("urltest:")
}
