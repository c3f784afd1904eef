/*
 * Keeps one JSON snapshot of the last known VPN control state in the persisted
 * Settings.vpnLaw4KillContextJson string, so it can still be read after the process is killed.
 * recordTick rebuilds the object from its arguments on each tick, copying optional fields and
 * reset info forward from the stored copy. noteReset edits the stored copy in place, and read
 * parses it into Snapshot, whose toExtras flattens it into string pairs. Every write reads,
 * modifies and rewrites that single setting without locking, so the last writer's object is what
 * stays stored.
 */
package pro.dradedex.app.observability

import io.nekohasekai.sfa.database.Settings
import org.json.JSONObject

/**
 * **Law4KillContextStore** — crash-safe последна позната картина (Law #4).
 *
 * Писане при **всеки** heartbeat tick ([recordTick]) + при **reset** ([noteReset]). Без `runBlocking`,
 * без `synchronized`.
 */
object Law4KillContextStore {

    /**
     * Записва един heartbeat tick snapshot. При null за fail_closed_hold, always_on, lockdown,
     * silence_age_ms, status_age_ms и dual_stamp_class се запазва предишната стойност от store-а.
     */
    fun recordTick(
        intendedOn: Boolean,
        ownerState: String,
        vpnState: String,
        internalState: String?,
        lastEvent: String?,
        hasRuntime: Boolean?,
        teardownLeaseActive: Boolean,
        failClosedHold: String? = null,
        alwaysOnForUs: Boolean? = null,
        lockdown: Boolean? = null,
        silenceAgeMs: Long? = null,
        statusAgeMs: Long? = null,
        dualStampClass: String? = null,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        // Any exception, from JSON or from settings access, is swallowed, so a failed tick leaves
        // the previously stored snapshot as it was.
        runCatching {
            val current = readRaw()
            // A fresh object is built instead of editing current, so only keys explicitly copied
            // from current survive a tick.
            val next = JSONObject().apply {
                put("at", nowMs)
                put("intended_on", intendedOn)
                // Free-text fields are cut to 64 characters (the reset reason to 180) to keep the
                // stored string bounded.
                put("owner_state", ownerState.take(64))
                put("vpn_state", vpnState.take(64))
                put("internal_state", (internalState ?: "").take(64))
                put("last_event", (lastEvent ?: "").take(64))
                // has_runtime is not carried forward: a null argument leaves the key out, and read
                // then reports null for it.
                if (hasRuntime != null) put("has_runtime", hasRuntime)
                put("teardown_lease", teardownLeaseActive)
                // A null argument keeps the stored value, or an empty string if none is stored;
                // for example, null with "x" stored writes "x" again.
                put("fail_closed_hold", (failClosedHold ?: current.optString("fail_closed_hold", "")).take(64))
                // Same three-way rule for always_on through dual_stamp_class: an explicit value
                // wins, otherwise the stored value is copied only if its key exists, otherwise the
                // key stays absent and read yields null ("" for dual_stamp_class).
                if (alwaysOnForUs != null) {
                    put("always_on", alwaysOnForUs)
                } else if (current.has("always_on")) {
                    put("always_on", current.optBoolean("always_on"))
                }
                if (lockdown != null) {
                    put("lockdown", lockdown)
                } else if (current.has("lockdown")) {
                    put("lockdown", current.optBoolean("lockdown"))
                }
                if (silenceAgeMs != null) {
                    put("silence_age_ms", silenceAgeMs)
                } else if (current.has("silence_age_ms")) {
                    put("silence_age_ms", current.optLong("silence_age_ms"))
                }
                if (statusAgeMs != null) {
                    put("status_age_ms", statusAgeMs)
                } else if (current.has("status_age_ms")) {
                    put("status_age_ms", current.optLong("status_age_ms"))
                }
                if (dualStampClass != null) {
                    put("dual_stamp_class", dualStampClass.take(64))
                } else if (current.has("dual_stamp_class")) {
                    put("dual_stamp_class", current.optString("dual_stamp_class", "").take(64))
                }
                // Reset fields are always copied from the store because only noteReset sets them,
                // so a tick never clears them.
                put("reset_reason", current.optString("reset_reason", "").take(180))
                put("reset_source", current.optString("reset_source", "").take(64))
            }
            Settings.vpnLaw4KillContextJson = next.toString()
        }
    }

    /** Записва reset-причината и източника в текущия snapshot. */
    fun noteReset(reason: String, source: String) {
        // Editing the parsed object in place keeps all tick fields while moving "at" to the reset
        // time; if the stored JSON is unparsable, readRaw gives an empty object and only the reset
        // fields and "at" are written.
        runCatching {
            val current = readRaw()
            val next = current.apply {
                put("reset_reason", reason.take(180))
                put("reset_source", source.take(64))
                put("at", System.currentTimeMillis())
            }
            Settings.vpnLaw4KillContextJson = next.toString()
        }
    }

    /** Чете последния snapshot. Връща null при празен store / сериализационна грешка. */
    fun read(): Snapshot? {
        // runCatching is inline, so the returns inside it leave read directly; a parse failure
        // falls through to the null at the end.
        runCatching {
            val raw = Settings.vpnLaw4KillContextJson
            if (raw.isBlank()) return null
            val obj = JSONObject(raw)
            // Absent keys take defaults (0, false, ""), so an absent string reads the same as an
            // empty one, while the nullable fields keep absent apart from false or 0.
            return Snapshot(
                recordedAtMs = obj.optLong("at", 0L),
                intendedOn = obj.optBoolean("intended_on", false),
                ownerState = obj.optString("owner_state", ""),
                vpnState = obj.optString("vpn_state", ""),
                internalState = obj.optString("internal_state", ""),
                lastEvent = obj.optString("last_event", ""),
                hasRuntime = if (obj.has("has_runtime")) obj.optBoolean("has_runtime") else null,
                teardownLease = obj.optBoolean("teardown_lease", false),
                failClosedHold = obj.optString("fail_closed_hold", ""),
                alwaysOn = if (obj.has("always_on")) obj.optBoolean("always_on") else null,
                lockdown = if (obj.has("lockdown")) obj.optBoolean("lockdown") else null,
                silenceAgeMs = if (obj.has("silence_age_ms")) obj.optLong("silence_age_ms") else null,
                statusAgeMs = if (obj.has("status_age_ms")) obj.optLong("status_age_ms") else null,
                dualStampClass = obj.optString("dual_stamp_class", ""),
                resetReason = obj.optString("reset_reason", ""),
                resetSource = obj.optString("reset_source", ""),
            )
        }
        return null
    }

    /**
     * A blank or unparsable store yields an empty object, so writers start fresh instead of
     * failing.
     */
    private fun readRaw(): JSONObject {
        val raw = Settings.vpnLaw4KillContextJson
        if (raw.isBlank()) return JSONObject()
        return runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
    }

    data class Snapshot(
        val recordedAtMs: Long,
        val intendedOn: Boolean,
        val ownerState: String,
        val vpnState: String,
        val internalState: String,
        val lastEvent: String,
        val hasRuntime: Boolean?,
        val teardownLease: Boolean,
        val failClosedHold: String,
        val alwaysOn: Boolean?,
        val lockdown: Boolean?,
        val silenceAgeMs: Long?,
        val statusAgeMs: Long? = null,
        val dualStampClass: String = "",
        val resetReason: String,
        val resetSource: String,
    ) {
        /** Сериализира snapshot-а към extras map с низови стойности. */
        fun toExtras(): Map<String, String> {
            // Core fields are always emitted with a "cp." prefix; optional ones are added below
            // only when present.
            val out = mutableMapOf(
                "cp.recorded_at_ms" to recordedAtMs.toString(),
                "cp.owner_state" to ownerState,
                "cp.vpn_state" to vpnState,
                "cp.internal_state" to internalState,
                "cp.last_event" to lastEvent,
                "cp.teardown_lease" to teardownLease.toString(),
                "cp.fail_closed_hold" to failClosedHold,
                "cp.reset_reason" to resetReason,
                "cp.reset_source" to resetSource,
            )
            hasRuntime?.let { out["cp.has_runtime"] = it.toString() }
            // These optional keys carry no "cp." prefix, and lockdown is emitted under the key
            // always_on_lockdown.
            alwaysOn?.let { out["always_on"] = it.toString() }
            lockdown?.let { out["always_on_lockdown"] = it.toString() }
            silenceAgeMs?.let { out["silence_age_ms"] = it.toString() }
            statusAgeMs?.let { out["status_age_ms"] = it.toString() }
            // A blank class is omitted, matching how read turns a missing key into "".
            if (dualStampClass.isNotBlank()) out["dual_stamp_class"] = dualStampClass
            return out
        }
    }
}
