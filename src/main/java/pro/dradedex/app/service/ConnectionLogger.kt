package pro.dradedex.app.service

import android.util.Log
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import pro.dradedex.app.domain.model.ConnectionLog
import pro.dradedex.app.domain.model.ConnectionLogEntry
import pro.dradedex.app.domain.model.ConnectionStep
import pro.dradedex.app.domain.model.LogLevel
import pro.dradedex.app.domain.model.SessionResult
import pro.dradedex.app.domain.model.VpnError
import pro.dradedex.app.domain.model.dropoutFailureClass
import pro.dradedex.app.domain.model.isDropoutRecoverable

/**
 * Connection Logger - collects detailed logs of each connection attempt.
 * Provides user-friendly error messages with technical details for debugging.
 */
@Singleton
class ConnectionLogger @Inject constructor() {

    companion object {
        private const val TAG = "DradeDex.ConnLogger"
        private const val MAX_ENTRIES = 100
        /** Drop identical DEBUG/INFO rows repeated within this window. */
        private const val LOW_LEVEL_DEDUP_WINDOW_MS = 350L
    }

    @Volatile
    private var lastLowLevelEntryKey: String? = null

    @Volatile
    private var lastLowLevelEntryAtMs: Long = 0L

    private val _entries = MutableStateFlow<List<ConnectionLogEntry>>(emptyList())
    val entries: StateFlow<List<ConnectionLogEntry>> = _entries.asStateFlow()

    private val _currentLog = MutableStateFlow<ConnectionLog?>(null)
    val currentLog: StateFlow<ConnectionLog?> = _currentLog.asStateFlow()

    // Metadata for current session
    private var sessionStartTime: Long = 0
    private var serverName: String? = null
    private var serverHost: String? = null
    private var deviceId: String? = null

    // Guard: only the first successful endSession(null) of a session is honoured.
    private val sessionEnded = AtomicBoolean(false)

    /**
     * Start a new logging session with device metadata.
     */
    fun startNewSession(
        server: String? = null,
        host: String? = null,
        deviceId: String? = null
    ) {
        Log.d(TAG, "Starting new log session: server=$server, host=$host")
        sessionStartTime = System.currentTimeMillis()
        serverName = server
        serverHost = host
        this.deviceId = deviceId
        // Re-arms the one-time success guard; without it endSession(null) would be ignored for
        // every session after the first.
        sessionEnded.set(false)

        // Entries are cleared before the new log is built, so the new session never shows rows
        // from the last.
        _entries.value = emptyList()
        _currentLog.value = ConnectionLog(
            startTime = sessionStartTime,
            serverName = server,
            serverHost = host,
            deviceId = deviceId
        )

        // Tag the Sentry scope with session metadata
        try {
            Sentry.configureScope { scope ->
                server?.let { scope.setTag("vpn.server", it) }
                host?.let { scope.setTag("vpn.host", it) }
                deviceId?.let { scope.setTag("vpn.device_id", it) }
                scope.setTag("vpn.session_active", "true")
            }
        } catch (e: Exception) {
            // Sentry might not be initialized, ignore
        }

        // Logged after the reset so this row is the first entry of the new session.
        info(null, "Session started")
    }

    /**
     * End the current session.
     *
     * @param error Non-null error that stopped the session.
     * @param recoveryContinues True if the core will auto-reconnect — do **not** lock
     *   [SessionResult.FAILED]; logs only a Sentry *warning* and keeps the session open.
     *
     * When [error] is null the caller claims success, but we only honour the FIRST
     * successful endSession(null) call. Subsequent calls are silently ignored.
     */
    fun endSession(error: VpnError? = null, recoveryContinues: Boolean = false) {
        // A recoverable error is diverted before the compare-and-set, so it never consumes the
        // one-time end and a later real end still runs.
        if (error != null && (recoveryContinues || error.isDropoutRecoverable)) {
            // Not an unrecoverable end; must not influence session health / UI by default.
            noteRecoverableInterrupt(error, recoveryContinues = true)
            return
        }
        // Set even on the error path, so after an unrecoverable end any later endSession(null)
        // returns early and never records a success row.
        val firstEnd = sessionEnded.compareAndSet(false, true)
        val endTime = System.currentTimeMillis()

        if (error != null) {
            // Unrecoverable path.
            addEntry(
                ConnectionLogEntry(
                    level = LogLevel.ERROR,
                    message = "Session ended with error",
                    details = error.userMessage,
                    errorCode = error.code
                )
            )
        } else {
            // Success path — only the first call wins
            if (!firstEnd) {
                Log.d(TAG, "endSession(null) skipped — already ended successfully")
                return
            }
            success(ConnectionStep.CONNECTED, "Connection established successfully")
        }

        // The entry list is copied in again here because addEntry updates _currentLog only when it
        // is non-null; an earlier unrecoverable error is kept over a later one.
        _currentLog.value = _currentLog.value?.copy(
            entries = _entries.value,
            endTime = endTime,
            // The first end sets the outcome; a later error replaces only a recoverable one
            finalError = _currentLog.value?.finalError?.takeUnless { firstEnd || it.isDropoutRecoverable } ?: error
        )

        Log.d(TAG, "Session ended: duration=${_currentLog.value?.getDurationFormatted()}, error=${error?.code}, firstEnd=$firstEnd")

        // Only unrecoverable errors report here, always at recoveryContinues=false; recoverable
        // ones report from noteRecoverableInterrupt.
        if (error != null) emitSessionSentry(error, false)

        // Mark session as inactive in Sentry
        try {
            Sentry.configureScope { scope ->
                scope.setTag("vpn.session_active", "false")
            }
        } catch (e: Exception) {
            // Sentry might not be initialized, ignore
        }
    }

    /**
     * Record a recoverable / transient failure without ending the session:
     * no [SessionResult.FAILED] lock.
     */
    fun noteRecoverableInterrupt(
        error: VpnError,
        recoveryContinues: Boolean = true,
    ) {
        val userLine = when (error) {
            is VpnError.SystemAborted -> "Connection aborted by system — recovery continues"
            is VpnError.NetworkBlocked -> "Network path blocked — waiting to auto-reconnect"
            else -> "Transient failure — recovery continues (${error.code})"
        }
        warning(null, userLine, error.code)
        // endTime is refreshed on every interrupt even though the session stays open, so it marks
        // the last event rather than a true end.
        _currentLog.value = _currentLog.value?.copy(
            entries = _entries.value,
            endTime = System.currentTimeMillis(),
            finalError = _currentLog.value?.finalError ?: error,
        )
        Log.d(
            TAG,
            "Recoverable interrupt: code=${error.code}, recoveryContinues=$recoveryContinues " +
                "(session stays open, Result not locked FAILED)"
        )
        emitSessionSentry(error, recoveryContinues)
    }

    private fun emitSessionSentry(error: VpnError, recoveryContinues: Boolean) {
        try {
            // These codes are reported as warnings rather than errors
            val warningDropout = recoveryContinues || error.code in setOf(
                "SESSION_KICKED", "DEV_LIMIT", "NET_TIMEOUT",
                "NET_NO_INTERNET", "QUOTA_EXCEEDED", "SUB_EXPIRED", "VPN_SERVICE", "CANCELLED", "SYSTEM_ABORT",
                "NET_BLOCKED", "SRV_UNREACHABLE", "NET_UNREACHABLE", "DISC_TIMEOUT"
            )
            val level = if (warningDropout) SentryLevel.WARNING else SentryLevel.ERROR
            Sentry.withScope { scope ->
                scope.level = level
                scope.setTag("vpn.error_code", error.code)
                scope.setTag("vpn.can_retry", error.canRetry.toString())
                scope.setTag("vpn.error_action", error.action.name)
                scope.setTag("vpn.failure_class", error.dropoutFailureClass())
                scope.setTag("vpn.recovery_continues", recoveryContinues.toString())
                // With no current log the result tag falls back to FAILED.
                val r = _currentLog.value?.getSessionResult() ?: SessionResult.FAILED
                scope.setTag("vpn.session_result", r.name)
                serverName?.let { scope.setTag("vpn.server", it) }
                // Warnings go as plain messages and errors as a synthetic exception, so only
                // errors carry a stack trace.
                if (warningDropout) {
                    Sentry.captureMessage(
                        "VPN Event: ${error.code} — ${error.technicalMessage}",
                    )
                } else {
                    Sentry.captureException(
                        RuntimeException("VPN Error: ${error.code} — ${error.technicalMessage}"),
                    )
                }
            }
        } catch (e: Exception) {
            // Sentry might not be initialized, ignore
        }
    }

    /**
     * Log a debug message.
     */
    fun debug(step: ConnectionStep?, message: String, details: String? = null) {
        addEntry(
            ConnectionLogEntry(
                level = LogLevel.DEBUG,
                step = step,
                message = message,
                details = details
            )
        )
        Log.d(TAG, "[$step] $message${details?.let { " ($it)" } ?: ""}")
    }

    /**
     * Log an info message.
     */
    fun info(step: ConnectionStep?, message: String, details: String? = null) {
        addEntry(
            ConnectionLogEntry(
                level = LogLevel.INFO,
                step = step,
                message = message,
                details = details
            )
        )
        Log.i(TAG, "[$step] $message${details?.let { " ($it)" } ?: ""}")
    }

    /**
     * Log a success message.
     */
    fun success(step: ConnectionStep?, message: String, details: String? = null) {
        addEntry(
            ConnectionLogEntry(
                level = LogLevel.SUCCESS,
                step = step,
                message = message,
                details = details
            )
        )
        Log.i(TAG, "[OK] [$step] $message${details?.let { " ($it)" } ?: ""}")
    }

    /**
     * Log a warning message.
     */
    fun warning(step: ConnectionStep?, message: String, details: String? = null) {
        addEntry(
            ConnectionLogEntry(
                level = LogLevel.WARNING,
                step = step,
                message = message,
                details = details
            )
        )
        SentryLogcatAdapter.w(TAG, "[WARN] [$step] $message${details?.let { " ($it)" } ?: ""}")
    }

    /**
     * Log an error message.
     */
    fun error(
        step: ConnectionStep?,
        message: String,
        details: String? = null,
        errorCode: String? = null
    ) {
        addEntry(
            ConnectionLogEntry(
                level = LogLevel.ERROR,
                step = step,
                message = message,
                details = details,
                errorCode = errorCode
            )
        )
        SentryLogcatAdapter.e(TAG, "[FAIL] [$step] $message${details?.let { " ($it)" } ?: ""}${errorCode?.let { " [code: $it]" } ?: ""}")
    }

    /**
     * Log a VpnError.
     */
    fun error(step: ConnectionStep?, error: VpnError) {
        error(step, error.userMessage, error.technicalMessage, error.code)
    }

    private fun addEntry(entry: ConnectionLogEntry) {
        // Sing-box may emit ANSI; keep UI and Sentry breadcrumbs clean in one place.
        val cleaned = entry.copy(
            message = SingBoxLogParser.stripAnsi(entry.message),
            details = entry.details?.let { SingBoxLogParser.stripAnsi(it) }
        )

        // Drop exact duplicate *low-level* lines repeated within LOW_LEVEL_DEDUP_WINDOW_MS.
        if (cleaned.level == LogLevel.DEBUG || cleaned.level == LogLevel.INFO) {
            // The key joins every field except the timestamp, so rows differing only in details or
            // step are both kept.
            val key = "${cleaned.level}|${cleaned.step}|${cleaned.message}|${cleaned.details}|${cleaned.errorCode}"
            val t = System.currentTimeMillis()
            val prev = lastLowLevelEntryKey
            val prevT = lastLowLevelEntryAtMs
            // An identical DEBUG or INFO row arriving 350 ms or less after the previous one is
            // dropped, so a burst of repeats collapses to its first row. Only the latest key is
            // held, so A, B, A within the window keeps all three.
            if (prev == key && (t - prevT) <= LOW_LEVEL_DEDUP_WINDOW_MS) return
            // Key and time are two separate volatile writes with no lock, so concurrent callers
            // can interleave and let a duplicate through or drop a distinct row.
            lastLowLevelEntryKey = key
            lastLowLevelEntryAtMs = t
        }

        // Add breadcrumb to Sentry (if available)
        if (cleaned.level == LogLevel.WARNING || cleaned.level == LogLevel.ERROR) {
            try {
                val breadcrumb = Breadcrumb().apply {
                    category = "vpn.connection"
                    message = cleaned.message
                    level = when (cleaned.level) {
                        LogLevel.WARNING -> SentryLevel.WARNING
                        LogLevel.ERROR -> SentryLevel.ERROR
                        else -> SentryLevel.INFO
                    }
                    setData("step", cleaned.step?.name ?: "GENERAL")
                    cleaned.details?.let { setData("details", it) }
                    cleaned.errorCode?.let { setData("errorCode", it) }
                }
                Sentry.addBreadcrumb(breadcrumb)
            } catch (e: Exception) {
                // Sentry might not be initialized, ignore
            }
        }

        // A new list replaces the old each time, so collectors of the StateFlow see a new value
        // rather than an in-place change. The read, copy and write are not atomic, so concurrent
        // adds can lose an entry.
        val currentList = _entries.value.toMutableList()
        currentList.add(cleaned)

        // Keep only last MAX_ENTRIES
        if (currentList.size > MAX_ENTRIES) {
            currentList.removeAt(0)
        }

        _currentLog.value = _currentLog.value?.copy(entries = currentList)
        _entries.value = currentList
    }

    /**
     * Get shareable log for user support requests.
     */
    fun getShareableLog(): String {
        // Uses the live entry list, so rows added after the session ended still appear in the
        // shared text.
        return _currentLog.value?.copy(entries = _entries.value)?.toShareableText()
            ?: "No log available"
    }

    /**
     * Get last error details if available.
     */
    fun getLastError(): VpnError? = _currentLog.value?.finalError

    /**
     * Clear all logs.
     */
    fun clear() {
        // The dedup key and the session-ended guard survive clear, so the first identical
        // low-level row after a clear can still be dropped.
        _entries.value = emptyList()
        _currentLog.value = null
        sessionStartTime = 0
        serverName = null
        serverHost = null
        deviceId = null
    }
}
