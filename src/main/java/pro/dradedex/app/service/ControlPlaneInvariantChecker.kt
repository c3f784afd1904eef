/*
 * Checks one telemetry tick's context and TUN ownership snapshot against a set of numbered
 * invariants and reports any breaches. checkAll runs six private checks in a fixed order. Each
 * check appends at most one Violation to a shared list, so the result holds zero to six entries,
 * ordered by invariant number. report then writes each violation to logcat and raises a Sentry
 * signal at ERROR level. The checker keeps no state of its own between ticks.
 */
package pro.dradedex.app.service

import io.sentry.SentryLevel
import io.sentry.android.core.SentryLogcatAdapter
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.service.observability.ControlPlaneSentry

/**
 * INV-1 … INV-8 verification on telemetry tick.
 */
object ControlPlaneInvariantChecker {
    private const val TAG = "DradeDex.ControlPlane"
    /**
     * Public constant that report places at the start of every logged violation line.
     */
    const val VIOLATION_MARKER = "[INV_VIOLATION]"

    /**
     * detail defaults to empty, and then report's line ends with a trailing space after the
     * message.
     */
    data class Violation(
        val invariantId: String,
        val message: String,
        val detail: String = "",
    )

    fun checkAll(
        ctx: ControlPlaneTelemetry.TickContext,
        snap: TunOwnershipSnapshot,
    ): List<Violation> {
        val out = ArrayList<Violation>()
        checkInv1(ctx, snap, out)
        checkInv2(ctx, snap, out)
        checkInv4(ctx, out)
        checkInv6(ctx, snap, out)
        checkInv7(ctx, out)
        checkInv8(ctx, out)
        return out
    }

    private fun checkInv1(
        ctx: ControlPlaneTelemetry.TickContext,
        snap: TunOwnershipSnapshot,
        out: MutableList<Violation>,
    ) {
        // INV-1 needs all three conditions: a runtime exists, the tun is up, and the snapshot
        // names no owner. For example, hasRuntime true with tunUp false raises nothing.
        if (ctx.hasRuntime && snap.ownerState == TunOwnerState.None && ctx.tunUp) {
            out.add(
                Violation(
                    invariantId = "INV-1",
                    message = "runtime footprint without owner",
                    detail = snap.summary(),
                ),
            )
        }
    }

    private fun checkInv2(
        ctx: ControlPlaneTelemetry.TickContext,
        snap: TunOwnershipSnapshot,
        out: MutableList<Violation>,
    ) {
        // Differs from INV-1 by requiring the global TUN fd in the snapshot instead of a runtime,
        // so one tick can raise both INV-1 and INV-2 when both hold.
        if (ctx.tunUp && snap.globalTunFdPresent && snap.ownerState == TunOwnerState.None) {
            out.add(
                Violation(
                    invariantId = "INV-2",
                    message = "tun fd present without owner",
                    detail = snap.summary(),
                ),
            )
        }
    }

    private fun checkInv4(ctx: ControlPlaneTelemetry.TickContext, out: MutableList<Violation>) {
        // The detail carries only the connect generation, since no snapshot is passed to this
        // check.
        if (ctx.abortTerminalLatch && ctx.connectJobActive) {
            out.add(
                Violation(
                    invariantId = "INV-4",
                    message = "connect job active during abort terminal latch",
                    detail = "gen=${ctx.connectGen}",
                ),
            )
        }
    }

    private fun checkInv6(
        ctx: ControlPlaneTelemetry.TickContext,
        snap: TunOwnershipSnapshot,
        out: MutableList<Violation>,
    ) {
        // Only Connecting and Reconnecting count as in flight; Connected or any other state never
        // triggers INV-6.
        val sessionInFlight =
            ctx.vpnState is VpnState.Connecting || ctx.vpnState is VpnState.Reconnecting
        // A cancelled connection exempts the case, so intent cleared after cancellation is not
        // reported.
        if (!ctx.vpnIntendedOn && sessionInFlight && ctx.tunUp && !ctx.connectionCancelled) {
            out.add(
                Violation(
                    invariantId = "INV-6",
                    message = "user intent cleared while tun up in-flight",
                    detail = snap.summary(),
                ),
            )
        }
    }

    private fun checkInv7(ctx: ControlPlaneTelemetry.TickContext, out: MutableList<Violation>) {
        // Exact, case-sensitive string match; any other label skips the check.
        if (ctx.trustedUiLabel == "Protected" && ctx.vpnState !is VpnState.Connected) {
            // The detail is the simple class name of vpnState, e.g. "vpn_state=Connecting".
            out.add(
                Violation(
                    invariantId = "INV-7",
                    message = "Protected label without Connected vpn_state",
                    detail = "vpn_state=${ctx.vpnState::class.java.simpleName}",
                ),
            )
        }
    }

    private fun checkInv8(ctx: ControlPlaneTelemetry.TickContext, out: MutableList<Violation>) {
        // Returns early unless all three hold: an active connect job, an internal state named
        // "Failed", and vpnState Connecting.
        if (!ctx.connectJobActive || ctx.internalStateName != "Failed" || ctx.vpnState !is VpnState.Connecting) {
            return
        }
        out.add(
            Violation(
                invariantId = "INV-8",
                message = "FSM Failed while vpn Connecting with active connect job",
                detail = "gen=${ctx.connectGen} session_wall_ms=${ctx.connectSessionWallMs}",
            ),
        )
    }

    fun report(violations: List<Violation>) {
        for (v in violations) {
            // Example line: "[INV_VIOLATION] INV-4: connect job active during abort terminal latch
            // gen=3".
            val line = "$VIOLATION_MARKER ${v.invariantId}: ${v.message} ${v.detail}"
            SentryLogcatAdapter.e(TAG, line)
            // invariantId is passed as the signal key, and detail appears both inside the line and
            // as its own "detail" entry in the map.
            ControlPlaneSentry.hardSignal(
                v.invariantId,
                line,
                mapOf("inv" to v.invariantId, "detail" to v.detail),
                SentryLevel.ERROR,
            )
        }
    }
}
