/*
 * Polls until the tunnel runtime is verified as stopped, escalating between failed polls by
 * force-closing the tun and stopping BoxService. Each pass runs one poll. A stopped result resets
 * ownerState to None and returns. A snapshot showing kernel VPN residual with no runtime handle
 * triggers an orphan heal, a cache invalidation and a fresh snapshot. Once the escalation cap is
 * reached, the last result is returned, with ownerState set to ZombieSuspected or ForceClosing.
 * The supervisor's ownerState and lastReason are the shared state this function writes.
 */
package pro.dradedex.app.service

import android.os.SystemClock
import io.nekohasekai.sfa.bg.BoxService
import io.sentry.android.core.SentryLogcatAdapter

/**
 * Await "hard stop" with deterministic ownership:
 * - bounded polls
 * - escalate at most [maxEscalations] times; once the cap is reached, no further forceCloseTun
 *
 * If the kernel probe still reports VPN residual but [TunOwnershipSnapshot.hasRuntimeHandle]
 * is false, one [healOrphanKernelFootprint] + second [snapshot]; success on that tick.
 */
internal suspend fun TunOwnershipSupervisor.awaitStopBarrier(
    maxEscalations: Int,
    timeoutMs: Long,
    reason: String,
): StopBarrierResult {
    // Used only to report elapsedMs in logs; it is not a deadline, and each poll gets the full
    // timeoutMs on its own.
    val started = SystemClock.elapsedRealtime()

    var escalationsUsed = 0

    // With maxEscalations = 2 the body runs for escalationsUsed 0, 1 and 2: three polls and two
    // escalations. Every pass with a non-negative cap leaves through one of the returns below.
    while (escalationsUsed <= maxEscalations) {
        val last: StopBarrierResult = pollStopBarrierOnce(reason, timeoutMs)
        if (last.stopped) {
            ownerState = TunOwnerState.None
            logState(
                "awaitStopBarrier",
                last.snapshot,
                "reason=$reason stopped=true timeoutMs=$timeoutMs elapsedMs=${SystemClock.elapsedRealtime() - started} escalations=$escalationsUsed",
            )
            return last
        }

        val probeSnap = last.snapshot
        if (probeSnap.hasKernelVpnResidual && !probeSnap.hasRuntimeHandle) {
            val beforeHeal = healOrphanKernelFootprint("awaitStopBarrier/$reason/mid_poll")
            // Dropped before the snapshot so the post-heal check reads current kernel signals
            // instead of values cached before the heal.
            invalidateKernelSignalCache()
            val postHeal = snapshot("awaitStopBarrier/$reason/mid_oem")
            if (postHeal.isStoppedVerified) {
                ownerState = TunOwnerState.None
                val elapsed = SystemClock.elapsedRealtime() - started
                logState(
                    "awaitStopBarrier.oem_heal_ok",
                    postHeal,
                    "reason=$reason stopped=true timeoutMs=$timeoutMs elapsedMs=$elapsed escalations=$escalationsUsed healed=$beforeHeal mid_poll=true",
                )
                return StopBarrierResult(stopped = true, snapshot = postHeal)
            }
        }

        // On the last pass a residual-without-handle snapshot gets a second heal attempt, after
        // the mid-poll one, before giving up.
        if (escalationsUsed >= maxEscalations) {
            val finalProbe = last.snapshot
            if (finalProbe.hasKernelVpnResidual && !finalProbe.hasRuntimeHandle) {
                val beforeHeal = healOrphanKernelFootprint("awaitStopBarrier/$reason")
                invalidateKernelSignalCache()
                val postHeal = snapshot("awaitStopBarrier/$reason/oem_final")
                if (postHeal.isStoppedVerified) {
                    ownerState = TunOwnerState.None
                    val elapsed = SystemClock.elapsedRealtime() - started
                    logState(
                        "awaitStopBarrier.oem_heal_ok",
                        postHeal,
                        "reason=$reason stopped=true timeoutMs=$timeoutMs elapsedMs=$elapsed escalations=$escalationsUsed healed=$beforeHeal",
                    )
                    return StopBarrierResult(stopped = true, snapshot = postHeal)
                }
            }

            // Kernel residual without a runtime handle is classified as a zombie;
            // otherwise the owner is still considered force-closing.
            ownerState = if (finalProbe.hasKernelVpnResidual && !finalProbe.hasRuntimeHandle) {
                TunOwnerState.ZombieSuspected
            } else {
                TunOwnerState.ForceClosing
            }
            logState(
                "awaitStopBarrier",
                finalProbe,
                "reason=$reason stopped=false timeoutMs=$timeoutMs elapsedMs=${SystemClock.elapsedRealtime() - started} escalations=$escalationsUsed owner=$ownerState",
            )
            return last
        }
        // Incremented before the reason string is built, so the first escalation is tagged
        // escalation_1.
        escalationsUsed += 1

        val escalateReason = "$reason/escalation_$escalationsUsed"

        ownerState = TunOwnerState.ForceClosing
        lastReason = escalateReason
        logState(
            "awaitStopBarrier.escalate",
            last.snapshot,
            "reason=$escalateReason timeoutMs=$timeoutMs escalation=$escalationsUsed",
        )

        BoxService.forceCloseTun("TunOwnershipSupervisor/awaitStopBarrier/$escalateReason")

        // Only stop is guarded. A failure here is logged, and the loop goes on to the next poll.
        try {
            BoxService.stop(
                caller = "TunOwnershipSupervisor.awaitStopBarrier/$escalateReason",
            )
        } catch (e: Throwable) {
            // Escalation path must not throw; treat as best-effort only.
            SentryLogcatAdapter.w(
                "DradeDex.TunOwner",
                "BoxService.stop failed in stop barrier escalation: ${e.message}",
            )
        }
    }

    // Only reached with a negative escalation cap: a single non-waiting poll.
    return pollStopBarrierOnce(reason, 0L)
}
