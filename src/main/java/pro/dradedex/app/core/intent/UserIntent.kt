package pro.dradedex.app.core.intent

import android.util.Log
import io.nekohasekai.sfa.database.Settings
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel

/**
 * Single source of truth for the user's VPN-ON/OFF preference.
 *
 * Backing store: [Settings.vpnIntendedOn]. Every change is logged and
 * recorded as a Sentry breadcrumb together with its [Source].
 */
object UserIntent {

    enum class Source {
        UI_TAP,
        QUICK_TILE,
        CLI,
        SERVICE_RESET_BROADCAST,
        USER_LOGOUT,
        OS_REVOKE,
        LEGACY_INIT
    }

    private const val TAG = "DradeDex.UserIntent"

    /**
     * Set the user's intent to "VPN should be connected." Writes through to
     * [Settings.vpnIntendedOn].
     *
     * Idempotent -- safe to call repeatedly.
     */
    fun setOn(source: Source, note: String? = null) {
        // Read before the write so the breadcrumb records the value this call replaced, not the
        // new one.
        val previous = Settings.vpnIntendedOn
        Settings.vpnIntendedOn = true
        // Emits even when the value is unchanged, so every request leaves a log line and
        // breadcrumb with its source.
        emit(op = "setOn", source = source, previous = previous, note = note)
    }

    /**
     * Set the user's intent to "VPN should be off." Writes through to
     * [Settings.vpnIntendedOn].
     *
     * Idempotent -- safe to call repeatedly.
     */
    fun setOff(source: Source, note: String? = null) {
        val previous = Settings.vpnIntendedOn
        Settings.vpnIntendedOn = false
        emit(op = "setOff", source = source, previous = previous, note = note)
    }

    /**
     * Read the user's current intent.
     */
    fun snapshot(): Boolean {
        return Settings.vpnIntendedOn
    }

    private fun emit(op: String, source: Source, previous: Boolean, note: String?) {
        // A missing note shows as "-" in the text, while the breadcrumb data leaves the "note" key
        // out entirely.
        val msg = "UserIntent.$op source=$source previous=$previous note=${note ?: "-"}"
        Log.i(TAG, msg)
        try {
            val crumb = Breadcrumb().apply {
                category = "user_intent"
                level = SentryLevel.INFO
                message = msg
                setData("op", op)
                // Stored by enum name, so renaming a Source constant changes what appears in
                // recorded breadcrumbs.
                setData("source", source.name)
                setData("previous", previous)
                if (note != null) setData("note", note)
            }
            Sentry.addBreadcrumb(crumb)
        } catch (_: Throwable) {
            // best-effort -- never let breadcrumb capture break the flow
        }
    }
}
