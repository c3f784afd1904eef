/*
 * Records VPN stop/start and state-transition events as Sentry breadcrumbs and logcat lines, and
 * tracks how long the current connection has been up. markConnected stamps a monotonic start time
 * in a volatile field. recordStopStartEvent reads that time through uptimeBeforeStopMs, attaches
 * it to the breadcrumb and then clears it, so each stop reports the span since the latest
 * markConnected. Both recorders check the settings switch first and record anyway if reading it
 * throws. They swallow Sentry failures, so those do not propagate to the caller.
 */
package pro.dradedex.app.service.observability

import android.os.SystemClock
import android.util.Log
import io.nekohasekai.sfa.database.Settings
import io.sentry.Breadcrumb
import io.sentry.IScope
import io.sentry.Sentry
import io.sentry.SentryLevel

object SwitchObservability {
    private const val TAG = "DradeDex.SwitchObs"

    /**
     * Breadcrumb category for stop/start events; state transitions use their own "vpn.state"
     * category.
     */
    private const val CATEGORY = "vpn.switch"

    /** State-machine generation; stable placeholder for tags/breadcrumbs. */
    const val STATE_GENERATION_LEGACY: Int = 0

    /** Elapsed realtime (includes deep sleep) of the last successful start; -1 when not connected. */
    @Volatile
    private var lastSuccessfulStartElapsedMs: Long = -1L

    /** Marks the start of a connected epoch. */
    fun markConnected() {
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so the
        // later subtraction stays valid across both.
        lastSuccessfulStartElapsedMs = SystemClock.elapsedRealtime()
    }

    fun clearConnected() {
        // -1 is the sentinel that uptimeBeforeStopMs checks for.
        lastSuccessfulStartElapsedMs = -1L
    }

    /**
     * Elapsed ms since last markConnected at stop time; -1 if never started.
     */
    fun uptimeBeforeStopMs(): Long {
        // The field is read once into a local, so the sign check and the subtraction use the same
        // value even if another thread clears it in between. For example, marked at 10 000 ms and
        // read at 12 500 ms gives 2 500.
        val t = lastSuccessfulStartElapsedMs
        if (t < 0L) return -1L
        return SystemClock.elapsedRealtime() - t
    }

    /**
     * Stop+start correlation breadcrumb. Honors [Settings.switchObservabilityEnabled];
     * kill-switch / ceiling paths pass [killSwitch] = true to force emission.
     */
    fun recordStopStartEvent(
        owner: Owner,
        stopReason: StopReason,
        switchClass: SwitchClass,
        caller: String,
        killSwitch: Boolean = false,
        prevState: String? = null,
        nextState: String? = null,
        activeWasHealthy: Boolean? = null
    ) {
        // A failing settings read counts as enabled, so events are still recorded.
        val enabled = try {
            Settings.switchObservabilityEnabled
        } catch (_: Throwable) {
            true
        }
        // killSwitch bypasses the settings switch, so kill-switch stops are emitted even when
        // observability is turned off.
        if (!enabled && !killSwitch) return

        // Taken before clearConnected below resets the epoch; it is -1 when no markConnected
        // preceded this stop.
        val uptime = uptimeBeforeStopMs()
        try {
            val crumb = Breadcrumb().apply {
                category = CATEGORY
                // Kill-switch events are raised to WARNING and use a kill_switch/ message prefix,
                // which sets them apart from routine stop_start/ events.
                level = if (killSwitch) SentryLevel.WARNING else SentryLevel.INFO
                message = if (killSwitch) "kill_switch/${stopReason.name}" else "stop_start/${stopReason.name}"
                setData("owner", owner.name)
                setData("stop_reason", stopReason.name)
                setData("switch_class", switchClass.name)
                setData("caller", caller)
                setData("kill_switch", killSwitch)
                // An unknown (null) health flag is reported as false.
                setData("active_was_healthy", activeWasHealthy ?: false)
                setData("pending_present", false)
                setData("deadline_exceeded", false)
                setData("uptime_before_stop_ms", uptime)
                setData("state_generation", STATE_GENERATION_LEGACY)
                if (prevState != null) setData("prev_state", prevState)
                if (nextState != null) setData("next_state", nextState)
            }
            Sentry.addBreadcrumb(crumb)
        } catch (_: Throwable) {
        }

        try {
            // Scope tags stay on later Sentry events, unlike the one-off breadcrumb, so the latest
            // switch class is attached to whatever is reported next.
            Sentry.configureScope { scope: IScope ->
                scope.setTag("switch_class", switchClass.name)
                scope.setTag("state_generation", STATE_GENERATION_LEGACY.toString())
            }
        } catch (_: Throwable) {
        }

        // The log line is written even when the Sentry calls above failed.
        Log.i(
            TAG,
            "owner=${owner.name} reason=${stopReason.name} class=${switchClass.name} " +
                "kill=$killSwitch uptime_ms=$uptime caller=$caller prev=$prevState next=$nextState",
        )

        // The stop ends the current uptime epoch; the next markConnected starts a new one.
        clearConnected()
    }

    /** Non-stop transitions (generic recorder). */
    fun recordStateTransition(
        owner: Owner,
        switchClass: SwitchClass,
        caller: String,
        prevState: String,
        nextState: String,
    ) {
        // This uses the same fallback as the stop/start path but has no kill-switch override, so a
        // disabled setting suppresses every transition.
        val enabled = try {
            Settings.switchObservabilityEnabled
        } catch (_: Throwable) {
            true
        }
        if (!enabled) return
        try {
            Sentry.addBreadcrumb(
                Breadcrumb().apply {
                    category = "vpn.state"
                    level = SentryLevel.INFO
                    message = "$prevState -> $nextState"
                    setData("owner", owner.name)
                    setData("switch_class", switchClass.name)
                    setData("caller", caller)
                    setData("prev_state", prevState)
                    setData("next_state", nextState)
                    setData("state_generation", STATE_GENERATION_LEGACY)
                },
            )
        } catch (_: Throwable) {
        }
    }
}
