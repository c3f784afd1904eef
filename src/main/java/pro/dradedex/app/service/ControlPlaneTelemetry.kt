/*
 * Keeps process-wide counters and writes logcat lines that compare two fatal-discovery ownership
 * decisions, record recovery-ownership coverage, and snapshot connection state as JSON "ticks".
 * The ownership and coverage recorders always count and log; the tick, transition and connect-tap
 * entry points do nothing unless E2E mode is on. A tick combines a caller-built TickContext with
 * two nested helpers: SessionUptimeTracker, whose anchor is moved only by VPN state transitions,
 * and ConnectTimelineTracker, which is seeded by markConnectTap and read for per-stage ages.
 * Transitions and taps must therefore reach this object before ticks for uptime and stage ages to
 * be non-zero.
 */
package pro.dradedex.app.service

import android.os.SystemClock
import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import org.json.JSONObject
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.e2e.E2eMode

/**
 * Connect/state instrumentation.
 * Tick and transition emitters are inert when [E2eMode.enabled] is false.
 */
object ControlPlaneTelemetry {
    /**
     * One tag is shared by every line written here, so a single logcat filter captures parity,
     * coverage, tick and transition output.
     */
    private const val TAG = "DradeDex.ControlPlane"
    /**
     * Prefixes both JSON ticks and transition lines, so a reader keyed on this marker sees both
     * kinds and must tell them apart by what follows the marker.
     */
    const val LOG_MARKER = "[STATE_TICK]"
    const val TIMELINE_MARKER = "[CONNECT_TIMELINE]"
    /** Fatal discovery ownership parity telemetry; never branches. */
    const val FATAL_DISC_OWNERSHIP_PARITY_MARKER = "[FATAL_DISC_OWNERSHIP_PARITY]"
    /** Recovery ownership coverage telemetry; never branches. */
    const val RECOVERY_OWNERSHIP_COVERAGE_MARKER = "[RECOVERY_OWNERSHIP_COVERAGE]"

    /**
     * After each recordFatalDiscoveryOwnershipSample call, samples equals agrees plus
     * disagreements, because every call adds one to samples and exactly one to the other two.
     */
    @Volatile private var fatalDiscoveryOwnershipSamples: Long = 0
    @Volatile private var fatalDiscoveryOwnershipAgrees: Long = 0
    @Volatile private var fatalDiscoveryOwnershipDisagreements: Long = 0

    /** Count of fatal-guard ownership samples. */
    fun fatalDiscoveryOwnershipSampleCount(): Long = fatalDiscoveryOwnershipSamples

    /** Count of agreeing old/new fatal-guard ownership samples. */
    fun fatalDiscoveryOwnershipAgreeCount(): Long = fatalDiscoveryOwnershipAgrees

    /** Count of fatal-guard ownership disagreements. */
    fun fatalDiscoveryOwnershipDisagreementCount(): Long = fatalDiscoveryOwnershipDisagreements

    /**
     * Clears all three counters together so the samples = agrees + disagreements relation holds
     * again from zero.
     */
    fun resetFatalDiscoveryOwnershipDisagreementCountForTest() {
        fatalDiscoveryOwnershipSamples = 0
        fatalDiscoveryOwnershipAgrees = 0
        fatalDiscoveryOwnershipDisagreements = 0
    }

    /**
     * Each coverage sample adds one to either covered or uncovered and one to the matching phase
     * bucket, so covered = coveredPaused + coveredActive and uncovered = uncoveredPaused +
     * uncoveredActive.
     */
    @Volatile private var recoveryOwnershipCovered: Long = 0
    @Volatile private var recoveryOwnershipUncovered: Long = 0
    @Volatile private var recoveryOwnershipCoveredPaused: Long = 0
    @Volatile private var recoveryOwnershipUncoveredPaused: Long = 0
    @Volatile private var recoveryOwnershipCoveredActive: Long = 0
    @Volatile private var recoveryOwnershipUncoveredActive: Long = 0

    /** Count of samples with covered recovery ownership. */
    fun recoveryOwnershipCoveredCount(): Long = recoveryOwnershipCovered

    /** Count of samples without covered recovery ownership. */
    fun recoveryOwnershipUncoveredCount(): Long = recoveryOwnershipUncovered

    /** Covered samples during [RecoveryOwnershipCoveragePolicy.Phase.PAUSED]. */
    fun recoveryOwnershipCoveredPausedCount(): Long = recoveryOwnershipCoveredPaused

    /** Uncovered samples during [RecoveryOwnershipCoveragePolicy.Phase.PAUSED]. */
    fun recoveryOwnershipUncoveredPausedCount(): Long = recoveryOwnershipUncoveredPaused

    /** Covered samples during [RecoveryOwnershipCoveragePolicy.Phase.ACTIVE]. */
    fun recoveryOwnershipCoveredActiveCount(): Long = recoveryOwnershipCoveredActive

    /** Uncovered samples during [RecoveryOwnershipCoveragePolicy.Phase.ACTIVE]. */
    fun recoveryOwnershipUncoveredActiveCount(): Long = recoveryOwnershipUncoveredActive

    /**
     * Zeroes the totals and all four phase buckets together, keeping the sum relations between
     * them intact.
     */
    fun resetRecoveryOwnershipCoverageCountsForTest() {
        recoveryOwnershipCovered = 0
        recoveryOwnershipUncovered = 0
        recoveryOwnershipCoveredPaused = 0
        recoveryOwnershipUncoveredPaused = 0
        recoveryOwnershipCoveredActive = 0
        recoveryOwnershipUncoveredActive = 0
    }

    /**
     * Record agreement or disagreement between the legacy fatal ownership decision and
     * [FatalDiscoveryOwnershipPolicy] (instrumentation only). Every sample logs a
     * [FATAL_DISC_OWNERSHIP_PARITY_MARKER] line with both decisions; disagreements log at warn level.
     */
    fun recordFatalDiscoveryOwnershipSample(
        guard: String,
        oldDecision: Boolean,
        newDecision: Boolean,
        forGeneration: Long,
        currentConnectGeneration: Long,
        detail: String = ""
    ) {
        // Agreement is plain equality of the two booleans, so old=true with new=false is a
        // disagreement, and false/false counts as agreeing.
        val ok = oldDecision == newDecision
        // Counters are bumped before the message is built, so the logged counts already include
        // this sample; the first sample logs sample_count=1.
        fatalDiscoveryOwnershipSamples += 1
        if (ok) {
            fatalDiscoveryOwnershipAgrees += 1
        } else {
            fatalDiscoveryOwnershipDisagreements += 1
        }
        val msg = buildString {
            append(FATAL_DISC_OWNERSHIP_PARITY_MARKER)
            append(" result=").append(if (ok) "agree" else "disagree")
            append(" agree=").append(ok)
            append(" guard=").append(guard)
            append(" old=").append(oldDecision)
            append(" new=").append(newDecision)
            append(" forGen=").append(forGeneration)
            append(" curGen=").append(currentConnectGeneration)
            append(" sample_count=").append(fatalDiscoveryOwnershipSamples)
            append(" agree_count=").append(fatalDiscoveryOwnershipAgrees)
            append(" disagree_count=").append(fatalDiscoveryOwnershipDisagreements)
            // The detail text is appended after a space even when it is empty, so it always ends
            // the line and is never key-prefixed.
            append(" ").append(detail)
        }
        // Agreeing samples go to logcat at info level; disagreements go through Sentry's logcat
        // adapter at warn level, so only disagreements reach Sentry as well as logcat.
        if (ok) {
            Log.i(TAG, msg)
        } else {
            SentryLogcatAdapter.w(TAG, msg)
        }
    }

    /**
     * Delegates unchanged to recordFatalDiscoveryOwnershipSample, so despite its name it also
     * counts and logs agreeing samples.
     */
    fun recordFatalDiscoveryOwnershipDisagreement(
        guard: String,
        oldDecision: Boolean,
        newDecision: Boolean,
        forGeneration: Long,
        currentConnectGeneration: Long,
        detail: String = ""
    ) = recordFatalDiscoveryOwnershipSample(
        guard, oldDecision, newDecision, forGeneration, currentConnectGeneration, detail
    )

    /** Convenience: derive new-side decision from recovery flags, then log parity. */
    fun observeFatalDiscoveryRecoveryOwnedParity(
        guard: String,
        oldDecision: Boolean,
        awaitingRecovery: Boolean,
        awaitingAutoReconnect: Boolean,
        serviceDestroyedRecoveryArmed: Boolean,
        forGeneration: Long,
        currentConnectGeneration: Long,
        detail: String
    ) {
        // The new-side decision is derived in two steps, flags to an ownership proof and proof to
        // an ignore decision, while the caller's old decision is passed through untouched for
        // comparison.
        val proof = FatalDiscoveryOwnershipPolicy.recoveryOwned(
            awaitingRecovery, awaitingAutoReconnect, serviceDestroyedRecoveryArmed
        )
        val newDecision = FatalDiscoveryOwnershipPolicy.shouldIgnoreBecauseRecoveryOwned(proof)
        recordFatalDiscoveryOwnershipSample(
            guard, oldDecision, newDecision, forGeneration, currentConnectGeneration, detail
        )
    }

    /** Count and log recovery ownership coverage (never branches). */
    fun recordRecoveryOwnershipCoverage(
        awaitingRecovery: Boolean,
        awaitingAutoReconnect: Boolean,
        serviceDestroyedRecoveryArmed: Boolean,
        phase: RecoveryOwnershipCoveragePolicy.Phase = RecoveryOwnershipCoveragePolicy.Phase.PAUSED
    ) {
        // The policy returns both the covered flag used for counting and a detail string that is
        // only logged.
        val result = RecoveryOwnershipCoveragePolicy.evaluate(
            awaitingRecovery, awaitingAutoReconnect, serviceDestroyedRecoveryArmed
        )
        if (result.covered) {
            recoveryOwnershipCovered += 1
            // The phase picks the sub-bucket; callers that omit it are counted as PAUSED by the
            // parameter default.
            when (phase) {
                RecoveryOwnershipCoveragePolicy.Phase.PAUSED -> recoveryOwnershipCoveredPaused += 1
                RecoveryOwnershipCoveragePolicy.Phase.ACTIVE -> recoveryOwnershipCoveredActive += 1
            }
        } else {
            recoveryOwnershipUncovered += 1
            when (phase) {
                RecoveryOwnershipCoveragePolicy.Phase.PAUSED -> recoveryOwnershipUncoveredPaused += 1
                RecoveryOwnershipCoveragePolicy.Phase.ACTIVE -> recoveryOwnershipUncoveredActive += 1
            }
        }
        // Coverage lines are logged at info level whether or not the sample was covered, unlike
        // parity disagreements.
        Log.i(
            TAG,
            buildString {
                append(RECOVERY_OWNERSHIP_COVERAGE_MARKER)
                append(" ").append(if (result.covered) "covered" else "uncovered")
                append(" phase=").append(phase.wire)
                append(" detail=").append(result.detail)
                append(" covered=").append(recoveryOwnershipCovered)
                append(" uncovered=").append(recoveryOwnershipUncovered)
                append(" paused_covered=").append(recoveryOwnershipCoveredPaused)
                append(" paused_uncovered=").append(recoveryOwnershipUncoveredPaused)
                append(" active_covered=").append(recoveryOwnershipCoveredActive)
                append(" active_uncovered=").append(recoveryOwnershipUncoveredActive)
            },
        )
    }

    /**
     * Snapshot of connection-control state supplied by the caller for one tick; defaulted fields
     * let callers fill only what they know.
     */
    data class TickContext(
        val vpnState: VpnState,
        val internalStateName: String?,
        val trustedUiLabel: String,
        val vpnIntendedOn: Boolean,
        val connectionCancelled: Boolean,
        val connectGen: Long,
        val ownerState: String,
        val hasRuntime: Boolean,
        val tunUp: Boolean,
        val appVpn: Boolean,
        val connectJobActive: Boolean,
        val purgeJobActive: Boolean,
        val gateHoldActive: Boolean,
        val abortTerminalLatch: Boolean,
        val lastEvent: String?,
        val connectSessionWallMs: Long = 0L,
        val connectFootprintAgeMs: Long = 0L,
        val dataPlaneProofFresh: Boolean = false,
        val protocolConnected: Boolean = false,
        val teardownInProgress: Boolean = false,
        val orphanClass: String = "NONE",
        val orphanIgnoredStreak: Int = 0,
        /** Current-boot service-kill suspects. */
        val killsThisBoot: Int = 0,
        /** Service-kill suspects across boots in the last 24h. */
        val kills24h: Int = 0,
        val lastKillReason: String = "",
        /** Status age; omitted from the tick when null. */
        val statusAgeMs: Long? = null,
        /** Silence age; omitted from the tick when null. */
        val silenceAgeMs: Long? = null,
        /** Dual-stamp classification label. */
        val dualStampClass: String = "UNKNOWN",
    )

    /**
     * Reads the wall clock, the monotonic clock and the session uptime on every call, so two calls
     * with the same context can yield different lines.
     */
    fun formatTick(ctx: TickContext): String {
        val obj = JSONObject()
        obj.put("ts_wall", System.currentTimeMillis())
        obj.put("ts_mono", SystemClock.elapsedRealtime())
        /**
         * Only the runtime class name of the state is written, for example "Connected", not any
         * data the state object carries.
         */
        obj.put("vpn_state", ctx.vpnState::class.java.simpleName)
        obj.put("internal_state", ctx.internalStateName ?: "")
        obj.put("ui_trusted", ctx.trustedUiLabel)
        obj.put("vpn_intended_on", ctx.vpnIntendedOn)
        /**
         * transport_state repeats the trusted UI label rather than a separate transport value.
         */
        obj.put("transport_state", ctx.trustedUiLabel)
        /**
         * Zero unless SessionUptimeTracker has seen a transition into Connected.
         */
        obj.put("session_uptime", SessionUptimeTracker.uptimeSec())
        obj.put("connection_cancelled", ctx.connectionCancelled)
        obj.put("connect_gen", ctx.connectGen)
        obj.put("owner_state", ctx.ownerState)
        obj.put("has_runtime", ctx.hasRuntime)
        obj.put("tun_up", ctx.tunUp)
        obj.put("app_vpn", ctx.appVpn)
        obj.put("connect_job", ctx.connectJobActive)
        obj.put("purge_job", ctx.purgeJobActive)
        obj.put("gate_hold", ctx.gateHoldActive)
        obj.put("teardown_in_progress", ctx.teardownInProgress)
        obj.put("abort_terminal_latch", ctx.abortTerminalLatch)
        obj.put("orphan_class", ctx.orphanClass)
        obj.put("orphan_ignored_streak", ctx.orphanIgnoredStreak)
        obj.put("kills_this_boot", ctx.killsThisBoot)
        obj.put("kills_24h", ctx.kills24h)
        obj.put("last_kill_reason", ctx.lastKillReason)
        /**
         * Null ages are left out of the JSON entirely rather than written as null, so readers must
         * handle the keys being missing.
         */
        if (ctx.statusAgeMs != null) obj.put("status_age_ms", ctx.statusAgeMs)
        if (ctx.silenceAgeMs != null) obj.put("silence_age_ms", ctx.silenceAgeMs)
        obj.put("dual_stamp_class", ctx.dualStampClass)
        obj.put("last_event", ctx.lastEvent ?: "")
        obj.put("connect_session_wall_ms", ctx.connectSessionWallMs)
        obj.put("connect_footprint_age_ms", ctx.connectFootprintAgeMs)
        /**
         * Stage ages are looked up by the keys T0 to T5; a stage with no entry is written as -1 so
         * readers can tell "not reached" apart from zero.
         */
        val stages = ConnectTimelineTracker.stageAgesMs()
        obj.put("t0_ms", stages["T0"] ?: -1L)
        obj.put("t1_connecting_ms", stages["T1"] ?: -1L)
        obj.put("t2_ui_protected_ms", stages["T2"] ?: -1L)
        obj.put("t3_tun_up_ms", stages["T3"] ?: -1L)
        obj.put("t4_protocol_ms", stages["T4"] ?: -1L)
        obj.put("t5_dataplane_ms", stages["T5"] ?: -1L)
        /**
         * runCatching turns a serialization exception into null, which the check below treats like
         * a blank result.
         */
        val payload = runCatching { obj.toString() }.getOrNull()
        // When serialization fails or yields a blank/"null" payload, fall back to a hand-built,
        // still `[STATE_TICK]`-parseable line carrying the core fields.
        if (payload.isNullOrBlank() || payload == "null") {
            // The fallback line keeps only the transport label, uptime, teardown flag, orphan
            // fields and stage ages, reusing the stage map read above.
            return "$LOG_MARKER {\"transport_state\":\"${ctx.trustedUiLabel}\"," +
                "\"session_uptime\":${SessionUptimeTracker.uptimeSec()}," +
                "\"teardown_in_progress\":${ctx.teardownInProgress}," +
                "\"orphan_class\":\"${ctx.orphanClass}\"," +
                "\"orphan_ignored_streak\":${ctx.orphanIgnoredStreak}," +
                "\"t0_ms\":${stages["T0"] ?: -1L},\"t1_connecting_ms\":${stages["T1"] ?: -1L}," +
                "\"t2_ui_protected_ms\":${stages["T2"] ?: -1L},\"t3_tun_up_ms\":${stages["T3"] ?: -1L}," +
                "\"t4_protocol_ms\":${stages["T4"] ?: -1L},\"t5_dataplane_ms\":${stages["T5"] ?: -1L}}"
        }
        /**
         * Normal form: the marker, one space, then the JSON object.
         */
        return "$LOG_MARKER $payload"
    }

    /**
     * The tracker sees the tick before formatTick reads stage ages, so any stage it records from
     * this context already shows in the same line.
     */
    fun emitTick(ctx: TickContext) {
        // With E2E mode off the method returns at once, so neither the timeline tracker nor logcat
        // sees the tick.
        if (!E2eMode.enabled) return
        ConnectTimelineTracker.observeTick(ctx)
        Log.i(TAG, formatTick(ctx))
    }

    fun onVpnStateChanged(old: VpnState, state: VpnState, source: String) {
        if (!E2eMode.enabled) return
        // Uptime and timeline trackers are updated before the transition is logged, so a tick
        // right after a transition into Connected already measures from the new anchor.
        SessionUptimeTracker.onVpnStateChanged(old, state)
        ConnectTimelineTracker.onVpnStateChanged(old, state)
        Log.i(
            TAG,
            "$LOG_MARKER transition ${old::class.simpleName}->${state::class.simpleName} source=$source"
        )
    }

    /**
     * Only seeds the timeline's T0 stage for the given connect generation; it logs nothing itself.
     */
    fun markConnectTap(connectGen: Long) {
        if (!E2eMode.enabled) return
        ConnectTimelineTracker.markT0(connectGen)
    }

    /**
     * anchorMonoMs holds the monotonic time of the latest entry into Connected, and 0 means no
     * current connected session.
     */
    object SessionUptimeTracker {
        private var anchorMonoMs: Long = 0L

        /**
         * Only edges into or out of Connected move the anchor; a Connected-to-Connected change
         * keeps it, so uptime keeps counting from the first entry.
         */
        fun onVpnStateChanged(old: VpnState, state: VpnState) {
            when {
                state is VpnState.Connected && old !is VpnState.Connected ->
                    anchorMonoMs = SystemClock.elapsedRealtime()
                old is VpnState.Connected && state !is VpnState.Connected ->
                    anchorMonoMs = 0L
            }
        }

        /**
         * Whole seconds, truncated: with an anchor of 10_000 ms and elapsedRealtime at 12_999 ms
         * the result is 2.
         */
        fun uptimeSec(): Long {
            if (anchorMonoMs == 0L) return 0L
            return (SystemClock.elapsedRealtime() - anchorMonoMs) / 1000L
        }
    }

    /**
     * Thin pass-through to the projection; when callers do not pass a TTL, a proof is judged
     * against a 30_000 ms lifetime.
     */
    fun trustedLabelFor(
        vpnState: VpnState,
        proofFreshMs: Long,
        nowMs: Long,
        proofTtlMs: Long = 30_000L
    ): String = TrustedConnectionStateProjection.labelFor(vpnState, proofFreshMs, nowMs, proofTtlMs)

    /** Periodic tick interval. */
    fun tickIntervalMs(): Long = 1_000L
}
