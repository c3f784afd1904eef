/*
 * Runs the teardown of the app's TUN and its kernel VPN footprint as a ladder of steps. Steps
 * below PURGE_OEM_STEP stop BoxService and wait on the supervisor's stop barrier; higher steps
 * force progressively stronger footprint releases through TunOwnershipSupervisor. The public entry
 * points take one mutex, switch to Dispatchers.IO and funnel into executePurgeStep or the bounded
 * OEM release, each checked against before and after snapshots. runBoundedKernelPurge sits on top,
 * choosing a path from a snapshot, capping each phase by wall clock and reporting outcomes to a
 * BoundedPurgeHost. A failure counter shared under the mutex flags repeated OEM release failures
 * as exhausted.
 */
package pro.dradedex.app.service

import io.nekohasekai.sfa.bg.BoxService
import io.sentry.android.core.SentryLogcatAdapter
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pro.dradedex.app.service.statemachine.SmClusterCutover

/**
 * Central TUN/OEM purge ladder.
 *
 * Serialises purges behind one mutex and escalates stop barrier → OEM network release →
 * aggressive release → nuclear footprint release.
 */
@Singleton
class PurgeCoordinator @Inject constructor(
    private val tunOwnershipSupervisor: TunOwnershipSupervisor,
) {

    /**
     * Outcome of one purge call. step is the ladder step that ran last, or PURGE_NUCLEAR_STEP for
     * bounded, skipped and timed-out results. clean is true when the stop was verified or the
     * kernel shows no VPN residual, so clean can be true while stopped is false. exhausted mirrors
     * oemReleaseExhausted() at the time the result was built.
     */
    data class PurgeResult(
        val reason: String,
        val step: Int,
        val stopped: Boolean,
        val clean: Boolean,
        val exhausted: Boolean = false,
        /** Skipped because a live Running runtime still owned the TUN. */
        val skipped: Boolean = false,
    )

    /**
     * Callbacks that runBoundedKernelPurge uses to consult and notify its caller; only that method
     * calls them.
     */
    interface BoundedPurgeHost {
        /**
         * Read twice per bounded purge, once on its own and once to decide the bypass.
         */
        fun isKernelQuiescenceActive(): Boolean
        /**
         * Consulted only while quiescence is active; true lets the bounded purge run anyway, with
         * a marker log.
         */
        fun shouldBypassQuiescenceForPurge(reason: String): Boolean
        /**
         * Wrapped as the networkCleanup lambda for every purge that runBoundedKernelPurge starts.
         */
        suspend fun networkCleanup()
        /**
         * Called once per bounded purge that actually ran a purge path. Quiescence skips and the
         * no-runtime-handle shortcut return without it.
         */
        suspend fun noteBoundedPurgeOutcome(reason: String, result: PurgeResult)

        /**
         * Returns true when the full-ladder escalate after an incomplete bounded OEM purge
         * must be skipped.
         */
        fun trySuppressStickyBoundedEscalate(reason: String, snapshot: TunOwnershipSnapshot): Boolean
    }

    /**
     * Serialises purge, purgeWithEscalation and purgeOrphanOemBounded. A kotlinx Mutex is not
     * reentrant, so code holding it must call executePurgeStep directly and never one of these
     * public methods.
     */
    private val purgeMutex = Mutex()

    /**
     * Count of OEM release failures in a row. It is written only by updateOemReleaseExhaustion,
     * which runs under purgeMutex, so it needs no other synchronisation.
     */
    private var consecutiveOemReleaseFailures: Int = 0

    /**
     * Runs a single purge step for [reason] under the purge mutex.
     */
    suspend fun purge(
        reason: String,
        step: Int = 1,
        maxEscalations: Int = 3,
        barrierTimeoutMs: Long = DEFAULT_BARRIER_TIMEOUT_MS,
        networkCleanup: suspend () -> Unit = {},
    ): PurgeResult = purgeMutex.withLock {
        // The step itself runs on the IO dispatcher while the lock is held, so a second caller
        // suspends until this step returns.
        withContext(Dispatchers.IO) {
            executePurgeStep(
                reason = reason,
                step = step,
                maxEscalations = maxEscalations,
                barrierTimeoutMs = barrierTimeoutMs,
                networkCleanup = networkCleanup,
            )
        }
    }

    /**
     * Escalating purge: keeps climbing the ladder until the footprint is clean or [maxStep] is reached.
     */
    suspend fun purgeWithEscalation(
        reason: String,
        startStep: Int = 1,
        maxStep: Int = PURGE_NUCLEAR_STEP,
        maxEscalations: Int = 3,
        barrierTimeoutMs: Long = DEFAULT_BARRIER_TIMEOUT_MS,
        networkCleanup: suspend () -> Unit = {},
    ): PurgeResult = purgeMutex.withLock {
        withContext(Dispatchers.IO) {
            // The first snapshot can lift startStep straight to PURGE_OEM_STEP when it finds an
            // orphan app VPN network.
            val pre = tunOwnershipSupervisor.snapshot("purge/$reason/escalation_start")
            var step = resolveEscalationStep(pre, startStep)
            var result = executePurgeStep(
                reason = reason,
                step = step,
                maxEscalations = maxEscalations,
                barrierTimeoutMs = barrierTimeoutMs,
                networkCleanup = networkCleanup,
            )
            // Each pass raises step by at least one, and resolveEscalationStep never lowers it, so
            // the loop ends. For example, startStep 1 and maxStep 6 with no jump runs steps 1
            // through 6, six executions at most.
            while (!result.clean && step < maxStep) {
                // A fresh snapshot between steps lets a later orphan state still trigger the jump
                // to the OEM step.
                val mid = tunOwnershipSupervisor.snapshot("purge/$reason/escalation_mid/step$step")
                step = (step + 1).coerceAtMost(maxStep)
                step = resolveEscalationStep(mid, step)
                result = executePurgeStep(
                    reason = reason,
                    step = step,
                    maxEscalations = maxEscalations,
                    barrierTimeoutMs = barrierTimeoutMs,
                    networkCleanup = networkCleanup,
                )
            }
            // Returns the last step's result, which is not clean if maxStep was reached without a
            // verified stop.
            result
        }
    }

    /**
     * Wall-clock bounded kernel purge driven by [host]. Dirty kernel footprints go through
     * [purgeOrphanOemBounded] first and escalate to the full ladder if that stays incomplete;
     * otherwise the regular escalation ladder runs.
     */
    suspend fun runBoundedKernelPurge(
        reason: String,
        pre: TunOwnershipSnapshot,
        wallMs: Long,
        maxEscalations: Int,
        host: BoundedPurgeHost,
        /**
         * Generation of a wedged Running runtime. When the current runtime is Running with this
         * same generation, [purgeOrphanOemBounded] proceeds instead of skipping.
         */
        wedgedGeneration: Long? = null,
    ): PurgeResult {
        // Short-circuit evaluation means the host's bypass check is consulted only when quiescence
        // is actually active.
        val quiescenceBypass = host.isKernelQuiescenceActive() &&
            host.shouldBypassQuiescenceForPurge(reason)
        // The skip result has clean false but skipped false, and the host is not notified of it.
        if (host.isKernelQuiescenceActive() && !quiescenceBypass) {
            SentryLogcatAdapter.w(TAG, "$CONNECT_GATE_PAUSED_LOG_PREFIX bounded purge skipped — quiescence active reason=$reason")
            return PurgeResult(
                reason = reason,
                step = PURGE_NUCLEAR_STEP,
                stopped = false,
                clean = false,
            )
        }
        if (quiescenceBypass) {
            SentryLogcatAdapter.w(TAG, "$TEARDOWN_PURGE_BYPASS_QUIESCENCE_LOG_MARKER reason=$reason")
        }
        // A kernel residual or an orphan app VPN network routes to the bounded OEM release. Only a
        // runtime handle without either falls through to the regular ladder below.
        if (shouldUseBoundedOemKernelPurge(pre)) {
            // A timeout cancels the bounded call and substitutes a not-clean nuclear-step result.
            // withLock still frees purgeMutex on cancellation.
            val out = withTimeoutOrNull(wallMs) {
                purgeOrphanOemBounded(
                    reason = reason,
                    networkCleanup = { host.networkCleanup() },
                    wedgedGeneration = wedgedGeneration,
                )
            } ?: PurgeResult(reason, PURGE_NUCLEAR_STEP, stopped = false, clean = false)
            // Clean and skipped results are reported and returned as they are; neither escalates.
            if (out.clean) {
                host.noteBoundedPurgeOutcome(reason, out)
                return out
            }
            if (out.skipped) {
                host.noteBoundedPurgeOutcome(reason, out)
                return out
            }
            // Re-checks after the bounded attempt, because the footprint may have cleared even
            // though the bounded release did not verify a stop.
            val purgingPre = tunOwnershipSupervisor.snapshot("bounded_oem_escalate_pre/$reason")
            // With no residual and no handle left, the incomplete result is upgraded to stopped
            // and clean before it is reported.
            if (!purgingPre.hasKernelVpnResidual && !purgingPre.hasRuntimeHandle) {
                val clean = out.copy(stopped = true, clean = true)
                host.noteBoundedPurgeOutcome(reason, clean)
                return clean
            }
            // The host can veto escalation based on this snapshot. The incomplete bounded result
            // is then reported and returned.
            if (host.trySuppressStickyBoundedEscalate(reason, purgingPre)) {
                host.noteBoundedPurgeOutcome(reason, out)
                return out
            }
            SentryLogcatAdapter.w(
                TAG,
                "$CONNECT_GATE_PAUSED_LOG_PREFIX bounded OEM incomplete — full ladder escalate " +
                    "reason=$reason ${purgingPre.summary()}",
            )
            // This escalation gets its own wallMs budget, so this path can take about twice
            // wallMs. With the 32 000 ms orphan cap that is roughly 64 s.
            val esc = withTimeoutOrNull(wallMs) {
                purgeWithEscalation(
                    reason = "$reason/full_escalate",
                    startStep = PURGE_OEM_STEP,
                    maxStep = PURGE_NUCLEAR_STEP,
                    maxEscalations = maxEscalations.coerceAtLeast(2),
                    barrierTimeoutMs = 4_000L,
                    networkCleanup = { host.networkCleanup() },
                )
            } ?: PurgeResult(reason, PURGE_NUCLEAR_STEP, stopped = false, clean = false)
            // The outcome is reported under the suffixed reason, which keeps it apart from the
            // bounded attempt's reason.
            host.noteBoundedPurgeOutcome("$reason/full_escalate", esc)
            return esc
        }
        // No residual, no orphan network and no handle: nothing to purge, so a clean result is
        // returned without touching the ladder.
        if (!pre.hasRuntimeHandle) {
            return PurgeResult(reason, PURGE_NUCLEAR_STEP, stopped = true, clean = true)
        }
        // Here the snapshot has a runtime handle, so the orphan case cannot match and the ladder
        // runs from step 1 to PURGE_NUCLEAR_STEP.
        val (startStep, maxStep) = resolveBoundedKernelPurgeLadder(pre)
        // On timeout the fallback reports maxStep rather than the step reached.
        val out = withTimeoutOrNull(wallMs) {
            purgeWithEscalation(
                reason = reason,
                startStep = startStep,
                maxStep = maxStep,
                maxEscalations = maxEscalations,
                barrierTimeoutMs = 4_000L,
                networkCleanup = { host.networkCleanup() },
            )
        } ?: PurgeResult(reason, maxStep, stopped = false, clean = false)
        host.noteBoundedPurgeOutcome(reason, out)
        return out
    }

    /**
     * Jumps straight to the OEM step when an app VPN network is present without a runtime handle.
     */
    internal fun resolveEscalationStep(snapshot: TunOwnershipSnapshot, requestedStep: Int): Int {
        // Requests already at or above the OEM step pass through unchanged, so this never lowers a
        // step.
        if (requestedStep >= PURGE_OEM_STEP) return requestedStep
        // Example: requested step 2 with an app VPN network but no runtime handle returns 4. With
        // a handle present, 2 is returned.
        if (orphanAppVpnNetworkOnly(snapshot)) {
            SentryLogcatAdapter.w(TAG, "resolveEscalationStep: orphan appVpnNetwork without runtime — jump to step $PURGE_OEM_STEP")
            return PURGE_OEM_STEP
        }
        return requestedStep
    }

    /**
     * Bounded OEM kernel release. Skips when a live Running runtime (other than the wedged
     * generation) is active; otherwise closes the TUN, stops BoxService, runs the caller's
     * network cleanup and the bounded nuclear footprint release.
     */
    suspend fun purgeOrphanOemBounded(
        reason: String,
        networkCleanup: suspend () -> Unit = {},
        wedgedGeneration: Long? = null,
    ): PurgeResult = purgeMutex.withLock {
        // Runs under the same mutex as the ladder, so it cannot overlap a step. Callers holding
        // the lock must not call it.
        withContext(Dispatchers.IO) {
            val pre = tunOwnershipSupervisor.snapshot("purge/$reason/bounded/before")
            // Nothing to purge: no residual, no handle and no orphan network. A clean result is
            // returned without closing or stopping anything.
            if (!pre.hasKernelVpnResidual && !pre.hasRuntimeHandle && !orphanAppVpnNetworkOnly(pre)) {
                return@withContext PurgeResult(
                    reason = reason,
                    step = PURGE_NUCLEAR_STEP,
                    stopped = true,
                    clean = true,
                )
            }
            SentryLogcatAdapter.w(TAG, "purgeOrphanOemBounded($reason): before ${pre.summary()}")
            // A handle that is not in the Running state is purged without the generation check.
            if (pre.hasRuntimeHandle && pre.ownerState == TunOwnerState.Running) {
                // Only the wedged generation named by the caller is purged while Running;
                // any other live Running runtime is left alone.
                val isWedgedSameGen = wedgedGeneration != null &&
                    pre.generation.value == wedgedGeneration
                if (isWedgedSameGen) {
                    SentryLogcatAdapter.w(
                        TAG,
                        "purgeOrphanOemBounded($reason): same wedged Running gen — purge proceeds " +
                            "wedgedGen=$wedgedGeneration ${pre.summary()}",
                    )
                } else {
                    SentryLogcatAdapter.w(
                        TAG,
                        "purgeOrphanOemBounded($reason): skip — live Running runtime " +
                            "wedgedGen=$wedgedGeneration ${pre.summary()}",
                    )
                    // skipped = true tells runBoundedKernelPurge to return without escalating.
                    return@withContext PurgeResult(
                        reason = reason,
                        step = PURGE_NUCLEAR_STEP,
                        stopped = false,
                        clean = false,
                        skipped = true,
                    )
                }
            }

            // Close the TUN first, then mark stopping and stop BoxService.
            BoxService.forceCloseTun("purge/$reason/bounded")
            // Stop and cleanup failures are only logged, so the footprint release below always
            // runs.
            tunOwnershipSupervisor.markStopping("purge/$reason/bounded")
            runCatching {
                BoxService.stop(caller = "PurgeCoordinator.purgeOrphanOemBounded/$reason")
            }.onFailure { error ->
                SentryLogcatAdapter.w(TAG, "purgeOrphanOemBounded/$reason: BoxService.stop failed: ${error.message}")
            }
            runCatching { networkCleanup() }
                .onFailure { error ->
                    SentryLogcatAdapter.w(TAG, "purgeOrphanOemBounded/$reason: networkCleanup failed: ${error.message}")
                }

            // Only this release result feeds the exhaustion counter. A later clean snapshot does
            // not reset it.
            val released = tunOwnershipSupervisor.forceReleaseAppVpnNetworkFootprintNuclearBounded(
                "purge/$reason/bounded",
            )
            updateOemReleaseExhaustion(released)
            // Invalidated before the after snapshot so that the snapshot reflects the release
            // rather than cached kernel signals.
            tunOwnershipSupervisor.invalidateKernelSignalCache()

            val after = tunOwnershipSupervisor.snapshot("purge/$reason/bounded/after")
            // Clean when the release succeeded and the stop is verified, or when no kernel
            // residual remains regardless of the release.
            val clean = (released && after.isStoppedVerified) || !after.hasKernelVpnResidual
            SentryLogcatAdapter.w(
                TAG,
                "purgeOrphanOemBounded($reason): released=$released clean=$clean after ${after.summary()}",
            )
            PurgeResult(
                reason = reason,
                step = PURGE_NUCLEAR_STEP,
                stopped = released,
                clean = clean,
                exhausted = oemReleaseExhausted(),
            )
        }
    }

    private suspend fun executePurgeStep(
        reason: String,
        step: Int,
        maxEscalations: Int,
        barrierTimeoutMs: Long,
        networkCleanup: suspend () -> Unit,
    ): PurgeResult {
        // The before snapshot is only logged; the step's outcome is judged from the snapshot taken
        // after it.
        val before = tunOwnershipSupervisor.snapshot("purge/$reason/step$step/before")
        SentryLogcatAdapter.w(TAG, "purge($reason, step=$step): before ${before.summary()}")

        // Steps below 1 skip the TUN close and the caller's network cleanup but still stop
        // BoxService.
        if (step >= 1) {
            BoxService.forceCloseTun("purge/$reason/step$step")
        }
        // Every step marks stopping and calls BoxService.stop, including escalations, so repeated
        // steps repeat the stop. A stop failure is logged and the step continues.
        tunOwnershipSupervisor.markStopping("purge/$reason/step$step")
        runCatching {
            BoxService.stop(caller = "PurgeCoordinator.purge/$reason/step$step")
        }.onFailure { error ->
            SentryLogcatAdapter.w(TAG, "purge/$reason step=$step: BoxService.stop failed: ${error.message}")
        }

        if (step >= 1) {
            runCatching { networkCleanup() }
                .onFailure { error ->
                    SentryLogcatAdapter.w(TAG, "purge/$reason step=$step: networkCleanup failed: ${error.message}")
                }
        }

        val snapshot: TunOwnershipSnapshot
        val stopped: Boolean

        // Branches are tested from the highest step down, so each step runs exactly one release
        // tier: 6 and above nuclear, 5 aggressive, 4 OEM, and lower steps the barrier.
        when {
            step >= PURGE_NUCLEAR_STEP -> {
                val released = tunOwnershipSupervisor.forceReleaseAppVpnNetworkFootprintNuclear(
                    "purge/$reason/step$PURGE_NUCLEAR_STEP",
                )
                tunOwnershipSupervisor.invalidateKernelSignalCache()
                snapshot = tunOwnershipSupervisor.snapshot("purge/$reason/step$step/after_step$PURGE_NUCLEAR_STEP")
                stopped = released && snapshot.isStoppedVerified
                // Only the nuclear tier updates the exhaustion counter; the OEM and aggressive
                // tiers leave it unchanged.
                updateOemReleaseExhaustion(released)
            }
            step >= PURGE_MAX_STEP -> {
                val released = tunOwnershipSupervisor.forceReleaseAppVpnNetworkFootprintAggressive(
                    "purge/$reason/step$PURGE_MAX_STEP",
                )
                tunOwnershipSupervisor.invalidateKernelSignalCache()
                snapshot = tunOwnershipSupervisor.snapshot("purge/$reason/step$step/after_step$PURGE_MAX_STEP")
                stopped = released && snapshot.isStoppedVerified
            }
            step >= PURGE_OEM_STEP -> {
                var released = tunOwnershipSupervisor.forceReleaseAppVpnNetworkFootprint("purge/$reason/step$PURGE_OEM_STEP")
                // One retry after invalidating the cache and waiting 500 ms. The step fails only
                // if both attempts fail.
                if (!released) {
                    tunOwnershipSupervisor.invalidateKernelSignalCache()
                    delay(STEP4_OEM_RETRY_DELAY_MS)
                    released = tunOwnershipSupervisor.forceReleaseAppVpnNetworkFootprint(
                        "purge/$reason/step$PURGE_OEM_STEP/retry",
                    )
                }
                tunOwnershipSupervisor.invalidateKernelSignalCache()
                snapshot = tunOwnershipSupervisor.snapshot("purge/$reason/step$step/after_oem")
                stopped = released && snapshot.isStoppedVerified
            }
            else -> {
                // Steps 1 to 3 differ only in reason text; all wait on the same stop barrier with
                // the caller's timeout and escalation count.
                val barrier = tunOwnershipSupervisor.awaitStopBarrier(
                    "purge/$reason/step$step",
                    barrierTimeoutMs,
                    maxEscalations,
                )
                snapshot = barrier.snapshot
                stopped = barrier.stopped
            }
        }

        // Same clean rule as the bounded path: a verified stop, or no kernel residual left.
        val clean = stopped || !snapshot.hasKernelVpnResidual
        SentryLogcatAdapter.w(
            TAG,
            "purge($reason, step=$step): stopped=$stopped clean=$clean after ${snapshot.summary()}",
        )
        return PurgeResult(
            reason = reason,
            step = step,
            stopped = stopped,
            clean = clean,
            exhausted = oemReleaseExhausted(),
        )
    }

    /**
     * When the zombieUplinkHeal flag is off, every call resets the counter, so exhaustion cannot
     * build up.
     */
    private fun updateOemReleaseExhaustion(released: Boolean) {
        if (!SmClusterCutover.zombieUplinkHeal) {
            consecutiveOemReleaseFailures = 0
            return
        }
        // A success resets the count; failures accumulate one per release attempt.
        if (released) {
            consecutiveOemReleaseFailures = 0
        } else {
            consecutiveOemReleaseFailures += 1
        }
    }

    /**
     * Example: with the flag on, three failed releases in a row bring the count to 3, which meets
     * PURGE_OEM_EXHAUST_THRESHOLD and returns true until the next success.
     */
    private fun oemReleaseExhausted(): Boolean =
        SmClusterCutover.zombieUplinkHeal &&
            consecutiveOemReleaseFailures >= PURGE_OEM_EXHAUST_THRESHOLD

    /**
     * The step constants order the ladder as 4 OEM, 5 aggressive and 6 nuclear. executePurgeStep's
     * comparisons depend on that order.
     */
    companion object {
        private const val TAG = "DradeDex.PurgeCoordinator"
        private const val CONNECT_GATE_PAUSED_LOG_PREFIX = "[CONNECT_GATE_PAUSED]"
        private const val TEARDOWN_PURGE_BYPASS_QUIESCENCE_LOG_MARKER = "[TEARDOWN_PURGE_BYPASS_QUIESCENCE]"
        const val PURGE_MAX_STEP = 5
        const val PURGE_OEM_STEP = 4
        const val PURGE_NUCLEAR_STEP = 6
        const val PURGE_OEM_EXHAUST_THRESHOLD = 3
        const val PURGE_EXHAUSTED_BACKOFF_MS = 30_000L
        const val DEFAULT_BARRIER_TIMEOUT_MS = 8_000L
        private const val STEP4_OEM_RETRY_DELAY_MS = 500L

        /**
         * Wall-clock caps for bounded kernel purges.
         */
        const val CONNECT_FAIL_PURGE_MAX_WALL_MS = 12_000L
        /**
         * Selected by resolveConnectGateBgWallMs when the bounded OEM path does not apply.
         */
        const val CONNECT_GATE_BG_PURGE_MAX_WALL_MS = 18_000L
        /**
         * Used by both wall-clock resolvers whenever the bounded OEM path applies, replacing the
         * 12 000 ms and 18 000 ms caps.
         */
        const val CONNECT_ORPHAN_PURGE_MAX_WALL_MS = 32_000L

        /**
         * True when the kernel still holds a VPN residual or a runtime handle is attached.
         */
        fun hasDirtyKernelFootprint(snapshot: TunOwnershipSnapshot): Boolean =
            snapshot.hasKernelVpnResidual || snapshot.hasRuntimeHandle

        /** App VPN network present with no runtime handle behind it. */
        fun orphanAppVpnNetworkOnly(snapshot: TunOwnershipSnapshot): Boolean =
            snapshot.appVpnNetworkPresent && !snapshot.hasRuntimeHandle

        /**
         * Route bounded-wall-clock kernel purges through [purgeOrphanOemBounded] whenever the
         * kernel still holds a VPN residual or an orphan app VPN network is present.
         */
        fun shouldUseBoundedOemKernelPurge(snapshot: TunOwnershipSnapshot): Boolean =
            (snapshot.hasKernelVpnResidual || orphanAppVpnNetworkOnly(snapshot))

        /**
         * Step ladder for [runBoundedKernelPurge] when the bounded OEM path is not used.
         */
        fun resolveBoundedKernelPurgeLadder(snapshot: TunOwnershipSnapshot): Pair<Int, Int> = when {
            // An orphan network starts and ends the ladder at the nuclear step, giving a single
            // step.
            orphanAppVpnNetworkOnly(snapshot) -> PURGE_NUCLEAR_STEP to PURGE_NUCLEAR_STEP
            else -> 1 to PURGE_NUCLEAR_STEP
        }

        /**
         * Connect-fail wall-clock cap: the orphan cap when the bounded OEM purge applies,
         * otherwise the stock connect-fail cap.
         */
        fun resolveConnectFailWallMs(snapshot: TunOwnershipSnapshot): Long =
            if (shouldUseBoundedOemKernelPurge(snapshot)) {
                // A snapshot with a residual or an orphan network gets 32 000 ms instead of 12 000
                // ms.
                CONNECT_ORPHAN_PURGE_MAX_WALL_MS
            } else {
                // Otherwise this is the only remaining case: a clean kernel, possibly with a
                // runtime handle attached.
                CONNECT_FAIL_PURGE_MAX_WALL_MS
            }

        /**
         * Connect-gate background teardown wall-clock cap: the orphan cap when the bounded OEM
         * purge applies, otherwise the background cap.
         */
        fun resolveConnectGateBgWallMs(snapshot: TunOwnershipSnapshot): Long =
            if (shouldUseBoundedOemKernelPurge(snapshot)) {
                // Same test as resolveConnectFailWallMs, so the two resolvers always agree on when
                // the orphan cap applies.
                CONNECT_ORPHAN_PURGE_MAX_WALL_MS
            } else {
                // An 18 000 ms cap when neither a residual nor an orphan network is present.
                CONNECT_GATE_BG_PURGE_MAX_WALL_MS
            }
    }
}
