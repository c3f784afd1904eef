/*
 * Routes control-plane VPN diagnostics to logcat and Sentry. edge logs a line and adds a "vpn.cp"
 * breadcrumb. hardSignal first passes a per-key five-minute throttle, which keeps its timestamps
 * in the shared concurrent map, then adds an edge and captures a Sentry message with tags and
 * extras. syncScopeTags writes the vpn.* tag family to the Sentry scope and forwards the same tick
 * to Law4KillContextStore. Every Sentry call sits inside runCatching, so an SDK exception is
 * swallowed; hardSignal then returns false.
 */
package pro.dradedex.app.service.observability

import android.os.Build
import android.util.Log
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.SentryLogcatAdapter
import pro.dradedex.app.observability.Law4KillContextStore
import java.util.concurrent.ConcurrentHashMap

/**
 * Control-plane access to Sentry:
 *   * [edge]                  = "vpn.cp" breadcrumbs
 *   * [hardSignal]            = throttled Sentry events
 *   * [shouldEmitHardSignal]  = per-key throttle gate
 *   * [syncScopeTags]         = `vpn.*` scope tags
 */
object ControlPlaneSentry {
    /**
     * Category of every breadcrumb from edge, including the ones that hardSignal adds.
     */
    const val CATEGORY = "vpn.cp"
    /**
     * Set as the "component" tag on every hardSignal event.
     */
    const val COMPONENT = "ControlPlaneSentry"

    /** 5 minutes per hard-signal key. */
    const val HARD_SIGNAL_MIN_INTERVAL_MS = 300_000L

    private const val TAG = "DradeDex.ControlPlaneSentry"

    /** Last emission time per hard-signal type key. */
    private val lastHardSignalAtMs = ConcurrentHashMap<String, Long>()

    /** Device tags are set on the scope only once. */
    @Volatile
    private var deviceTagsSeeded = false

    /**
     * Pure throttle gate — first event per key always passes;
     * subsequent events pass only when [nowMs] − last ≥ [minIntervalMs].
     * When [record] is true, stamps [nowMs] for the key.
     */
    fun shouldEmitHardSignal(
        typeKey: String,
        nowMs: Long,
        lastMap: MutableMap<String, Long>,
        minIntervalMs: Long = HARD_SIGNAL_MIN_INTERVAL_MS,
        record: Boolean = true,
    ): Boolean {
        // Runtime calls pass lastHardSignalAtMs, while tests can pass their own map. Example:
        // last=1_000_000 and now=1_200_000 differ by 200_000, which is under 300_000, so the call
        // returns false; now=1_300_000 differs by exactly 300_000 and passes.
        val last = lastMap[typeKey]
        // A suppressed call does not refresh the stamp, so the window counts from the last emitted
        // signal, not from the last attempt.
        if (last != null && nowMs - last < minIntervalMs) {
            return false
        }
        // With record=false a caller can check the gate without using up the window.
        if (record) {
            lastMap[typeKey] = nowMs
        }
        return true
    }

    /** Test-only reset of the runtime throttle window state. */
    fun resetHardSignalWindowsForTest() {
        // After clearing, the next call for any key passes as a first event.
        lastHardSignalAtMs.clear()
    }

    /** Event names that are emitted as `vpn.cp` edges. */
    private val SSOT_EDGE_EVENT_NAMES: Set<String> = setOf(
        "Connect",
        "SwitchServer",
        "Disconnect",
        "ForceDisconnect",
        "DisconnectInstantUi",
        "ServiceStopped",
        "PausedReconnectEntered",
        "DataPlaneLost",
        "ColdBootResidualDetected",
        "ConnectingOrphanTunStuck",
        "ConnectSessionCeilingExpired",
        "ConnectCeilingNeverConnected",
        "KernelResidualDetected",
        "RuntimeReconnectRestart",
        "PurgeEscalationExhausted",
        "NetworkRestored",
        "ActiveRecoveryUnpaused",
    )

    /**
     * Null or blank names return false before the set lookup, and the match is exact and
     * case-sensitive.
     */
    fun isSsotEdgeEventName(eventName: String?): Boolean =
        !eventName.isNullOrBlank() && eventName in SSOT_EDGE_EVENT_NAMES

    fun edge(
        kind: String,
        message: String,
        data: Map<String, String> = emptyMap(),
        level: SentryLevel = SentryLevel.INFO,
    ) {
        // Logged before the Sentry work, so the line appears even when the breadcrumb fails.
        Log.i(TAG, "edge kind=$kind msg=$message data=$data")
        runCatching {
            val crumb = Breadcrumb().apply {
                category = CATEGORY
                this.level = level
                this.message = message
                // "kind" is set before the data entries, so a data entry keyed "kind" overwrites
                // it.
                setData("kind", kind)
                for ((key, value) in data) {
                    setData(key, value)
                }
            }
            // Any exception while building or adding the breadcrumb is caught and dropped.
            Sentry.addBreadcrumb(crumb)
        }
    }

    /**
     * Returns true only when the throttle passes and captureMessage completes without throwing.
     */
    fun hardSignal(
        typeKey: String,
        message: String,
        extras: Map<String, String> = emptyMap(),
        level: SentryLevel = SentryLevel.ERROR,
        nowMs: Long = System.currentTimeMillis(),
    ): Boolean {
        // The throttle stamps the key before capture, so a failed capture still uses up that key's
        // five-minute window.
        if (!shouldEmitHardSignal(typeKey, nowMs, lastHardSignalAtMs)) {
            Log.d(TAG, "hard_signal_suppressed type=$typeKey msg=$message")
            return false
        }
        SentryLogcatAdapter.w(TAG, "hard_signal type=$typeKey msg=$message extras=$extras")
        // The breadcrumb is added before capture, so it is already on the scope when the event is
        // sent. "type_key" is appended last and replaces any extras entry with the same key.
        edge(kind = "hard_signal", message = message, data = extras + ("type_key" to typeKey), level = level)
        return runCatching {
            Sentry.captureMessage(message) { scope ->
                scope.setLevel(level)
                scope.setTag("component", COMPONENT)
                scope.setTag("cp.signal", typeKey)
                // Listed keys also become tags: "vpn.intended_on" becomes "cp.vpn.intended_on",
                // then "cp.vpn_intended_on", then "cp_vpn_intended_on". "cp.owner_state" becomes
                // "cp_cp_owner_state".
                for ((key, value) in extras) {
                    // Low-cardinality keys also become tags; every key goes to extras
                    when (key) {
                        "device.model",
                        "has_runtime",
                        "kills_24h",
                        "preserve_intent",
                        "vpn.intended_on",
                        "ladder",
                        "reason",
                        "footprint_age_ms",
                        "tun_up",
                        "ignoring_battery_optimizations",
                        "exit.description",
                        "exit.importance",
                        "process_age_ms",
                        "exit.self_unlatched",
                        "owner_state",
                        "cp.owner_state",
                        "decision",
                        "vpn_intended_on",
                        "cp.fail_closed_hold",
                        "always_on",
                        "vpn.session_alive_at_death",
                        "exit.reason",
                        "exit.status",
                        "kills_this_boot",
                        -> scope.setTag("cp.$key".replace("vpn.", "vpn_").replace(".", "_"), value)
                    }
                    // Every key goes to extras, tagged or not.
                    scope.setExtra(key, value)
                }
            }
            true
        }.getOrDefault(false)
    }

    /**
     * Sets the vpn.intended_on / vpn.state / vpn.internal_state tag family on
     * the Sentry scope and records the tick in [Law4KillContextStore].
     */
    fun syncScopeTags(
        vpnIntendedOn: Boolean,
        vpnState: String,
        internalState: String?,
        ownerState: String,
        lastEvent: String?,
        teardownLeaseActive: Boolean,
        hasRuntime: Boolean? = null,
        failClosedHold: String? = null,
        alwaysOnForUs: Boolean? = null,
        lockdown: Boolean? = null,
        silenceAgeMs: Long? = null,
        statusAgeMs: Long? = null,
        dualStampClass: String? = null,
        killsThisBoot: Int? = null,
        kills24h: Int? = null,
        lastKillReason: String? = null,
        orphanClass: String? = null,
    ) {
        // A Sentry failure here does not stop recordTick. failClosedHold, alwaysOnForUs, lockdown
        // and both age values go only to the store, while the kill counts, lastKillReason and
        // orphanClass become only tags.
        runCatching {
            Sentry.configureScope { scope ->
                scope.setTag("vpn.intended_on", vpnIntendedOn.toString())
                scope.setTag("vpn.state", vpnState)
                // A null internalState or lastEvent is written as an empty tag, which overwrites
                // the previous value.
                scope.setTag("vpn.internal_state", internalState ?: "")
                scope.setTag("vpn.owner_state", ownerState)
                scope.setTag("vpn.last_event", lastEvent ?: "")
                scope.setTag("vpn.teardown_lease", if (teardownLeaseActive) "active" else "idle")
                // Optional tags are set only when non-null, so a null argument leaves the earlier
                // tag value on the scope.
                hasRuntime?.let { scope.setTag("vpn.has_runtime", it.toString()) }
                dualStampClass?.let { scope.setTag("vpn.dual_stamp_class", it) }
                killsThisBoot?.let { scope.setTag("vpn.kills_this_boot", it.toString()) }
                kills24h?.let { scope.setTag("vpn.kills_24h", it.toString()) }
                // Truncated to at most 80 characters.
                lastKillReason?.let { scope.setTag("vpn.last_kill_reason", it.take(80)) }
                orphanClass?.let { scope.setTag("vpn.orphan_class", it) }
                // Checked inside the scope callback and set only after both device tags are
                // written, so later calls skip them.
                if (!deviceTagsSeeded) {
                    scope.setTag("device.model", Build.MODEL ?: "")
                    scope.setTag("device.manufacturer", Build.MANUFACTURER ?: "")
                    deviceTagsSeeded = true
                }
            }
        }
        // Passive tick context into the local kill-context store.
        Law4KillContextStore.recordTick(
            intendedOn = vpnIntendedOn,
            ownerState = ownerState,
            vpnState = vpnState,
            internalState = internalState,
            lastEvent = lastEvent,
            hasRuntime = hasRuntime,
            teardownLeaseActive = teardownLeaseActive,
            failClosedHold = failClosedHold,
            alwaysOnForUs = alwaysOnForUs,
            lockdown = lockdown,
            silenceAgeMs = silenceAgeMs,
            statusAgeMs = statusAgeMs,
            dualStampClass = dualStampClass,
        )
    }
}
