/*
 * Records monotonic timestamps for the connect stages T0 through T5 of one connect session and
 * logs each stage once, the first time it is reached. markT0 must run first: it clears every
 * stamp, stores the generation and sets T0, and until then onVpnStateChanged and observeTick
 * return at once. T1 and T2 can be stamped by a state change or by a telemetry tick, whichever
 * comes first, while T3 to T5 come only from ticks. stageAgesMs reports each stage's age relative
 * to T0.
 */
package pro.dradedex.app.service

import android.os.SystemClock
import android.util.Log

import org.json.JSONObject

import pro.dradedex.app.domain.model.VpnState

/**
 * Observer of the connect-session timeline T0..T5. Does not open/close transport gates.
 *
 * Emits one `[CONNECT_TIMELINE]` JSON log line per stage with the stage name,
 * connect generation and age since T0.
 */
internal object ConnectTimelineTracker {

    /**
     * Zero means the stage has not been reached yet. All stamps come from elapsedRealtime, so
     * wall-clock changes do not skew the ages.
     */
    @Volatile private var t0Mono: Long = 0L
    @Volatile private var t1Mono: Long = 0L
    @Volatile private var t2Mono: Long = 0L
    @Volatile private var t3Mono: Long = 0L
    @Volatile private var t4Mono: Long = 0L
    @Volatile private var t5Mono: Long = 0L
    /**
     * -1 means no session; markT0 overwrites it with the caller's generation.
     */
    @Volatile private var connectGen: Long = -1L

    fun reset() {
        connectGen = -1L
        t0Mono = 0L
        t1Mono = 0L
        t2Mono = 0L
        t3Mono = 0L
        t4Mono = 0L
        t5Mono = 0L
    }

    /** User Connect — T0. */
    fun markT0(gen: Long) {
        reset()
        connectGen = gen
        t0Mono = SystemClock.elapsedRealtime()
        emitStage("T0", gen, 0L)
    }

    fun onVpnStateChanged(old: VpnState, new: VpnState) {
        if (t0Mono == 0L) return
        // T1: first Connecting state.
        if (new is VpnState.Connecting && t1Mono == 0L) {
            t1Mono = SystemClock.elapsedRealtime()
            emitStage("T1", connectGen, t1Mono - t0Mono)
        }
        // T2: first Connected state.
        if (new is VpnState.Connected && t2Mono == 0L) {
            t2Mono = SystemClock.elapsedRealtime()
            emitStage("T2", connectGen, t2Mono - t0Mono)
        }
        if (new is VpnState.Disconnected || new is VpnState.Error) {
            // Next Connect starts a fresh session; leave T0.. until reset from markT0.
        }
    }

    fun observeTick(ctx: ControlPlaneTelemetry.TickContext) {
        if (t0Mono == 0L) return
        // A tick from another connect generation is ignored, so a late tick from an earlier
        // connect cannot stamp this session. A negative stored generation turns this filter off.
        if (ctx.connectGen != connectGen && connectGen >= 0L) return

        if (t1Mono == 0L && ctx.vpnState is VpnState.Connecting) {
            t1Mono = SystemClock.elapsedRealtime()
            emitStage("T1", ctx.connectGen, t1Mono - t0Mono)
        }
        val trustedTrail =
            ctx.trustedUiLabel.equals("Protected", ignoreCase = true) ||
                (ctx.vpnState is VpnState.Connected && ctx.dataPlaneProofFresh)
        // T2 fires on a "Protected" label (in any letter case) or on the Connected state; the
        // fresh-proof branch of trustedTrail adds no other case.
        if (t2Mono == 0L && (trustedTrail || ctx.vpnState is VpnState.Connected)) {
            t2Mono = SystemClock.elapsedRealtime()
            emitStage("T2", ctx.connectGen, t2Mono - t0Mono)
        }
        if (t3Mono == 0L && ctx.tunUp) {
            t3Mono = SystemClock.elapsedRealtime()
            emitStage("T3", ctx.connectGen, t3Mono - t0Mono)
        }
        // With hasRuntime and tunUp both true on the first tick, T3 and T4 are stamped together,
        // one after the other.
        if (t4Mono == 0L && (ctx.protocolConnected || (ctx.hasRuntime && ctx.tunUp))) {
            t4Mono = SystemClock.elapsedRealtime()
            emitStage("T4", ctx.connectGen, t4Mono - t0Mono)
        }
        if (t5Mono == 0L && ctx.dataPlaneProofFresh) {
            t5Mono = SystemClock.elapsedRealtime()
            emitStage("T5", ctx.connectGen, t5Mono - t0Mono)
        }
    }

    /**
     * If T0 was stamped at 1000 and T2 at 1450, "T2" maps to 450. Unreached stages map to -1, and
     * before any markT0 every entry is -1.
     */
    fun stageAgesMs(): Map<String, Long> = mapOf(
        "T0" to if (t0Mono != 0L) 0L else -1L,
        "T1" to stageAge(t1Mono),
        "T2" to stageAge(t2Mono),
        "T3" to stageAge(t3Mono),
        "T4" to stageAge(t4Mono),
        "T5" to stageAge(t5Mono),
    )

    private fun stageAge(mono: Long): Long = when {
        t0Mono == 0L -> -1L
        mono == 0L -> -1L
        else -> mono - t0Mono
    }

    private fun emitStage(stage: String, gen: Long, ageMs: Long) {
        val json = JSONObject().apply {
            put("stage", stage)
            put("connect_gen", gen)
            put("age_ms", ageMs)
            put("ts_mono", SystemClock.elapsedRealtime())
            put("ts_wall", System.currentTimeMillis())
        }
        Log.i("DradeDex.ControlPlane", "[CONNECT_TIMELINE] $json")
    }
}
