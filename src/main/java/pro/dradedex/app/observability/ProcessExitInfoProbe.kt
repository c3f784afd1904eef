package pro.dradedex.app.observability

import android.app.ActivityManager
import android.content.Context
import android.os.Build

/**
 * Wrapper around [android.app.ActivityManager.getHistoricalProcessExitReasons].
 *
 * On API 30+, returns the most recent recorded exit of a process other
 * than the current one (falling back to the first entry), with the exit
 * reason, memory snapshot and timestamp, and optionally the trace bytes
 * for crashes and ANRs.
 *
 * On older devices this returns null. Callers MUST treat null as
 * "unavailable", not "no crash".
 */
object ProcessExitInfoProbe {

    /**
     * Returns the most recent historical exit reason for our app,
     * or null on API < 30 / error.
     *
     * @param context any [Context].
     * @param maxLookback how many historical entries to request.
     */
    fun latestForSelf(context: Context, maxLookback: Int = 5): Snapshot? {
        // ApplicationExitInfo only exists from API 30 (R). Below that, null means "unavailable".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        return runCatching {
            // The trace half of the pair is dropped; maxTraceBytes defaults to 0 here, so no trace
            // is read anyway.
            latestForSelfApi30(context, maxLookback)?.first
        }.getOrNull()
    }

    /**
     * Same as [latestForSelf] but ALSO returns the raw trace bytes the
     * Android system captured for the matching exit, for CRASH /
     * CRASH_NATIVE / ANR exits only.
     *
     * On API < 30 or any error returns null. Callers should always
     * gate on `snapshot` non-null first, then attach `trace` if non-null.
     *
     * The trace is bounded to [maxTraceBytes] (default 64KB).
     */
    fun latestForSelfWithTrace(
        context: Context,
        maxLookback: Int = 5,
        maxTraceBytes: Int = 64 * 1024,
    ): Pair<Snapshot, ByteArray?>? {
        // This has the same API 30 gate as latestForSelf. Any exception below also becomes null
        // through runCatching.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        return runCatching {
            latestForSelfApi30(context, maxLookback, maxTraceBytes)
        }.getOrNull()
    }

    /**
     * Reads the exit history and builds a [Snapshot] paired with the
     * trace bytes (null unless requested and applicable).
     */
    @Suppress("ReturnCount")
    private fun latestForSelfApi30(
        context: Context,
        maxLookback: Int,
        maxTraceBytes: Int = 0,
    ): Pair<Snapshot, ByteArray?>? {
        // A missing ActivityManager yields null rather than an exception.
        val am = context.getSystemService(ActivityManager::class.java) ?: return null
        val myPid = android.os.Process.myPid()
        // A pid of 0 requests entries for every pid of the package, not just one process. At most
        // maxLookback entries are returned.
        val entries = am.getHistoricalProcessExitReasons(
            context.packageName,
            /* pid = */ 0,
            /* maxNum = */ maxLookback,
        )
        // An empty history returns null, so "no recorded exit" looks the same as "unavailable" to
        // callers.
        if (entries.isEmpty()) return null
        // Pick the most recent entry that ISN'T the current process
        // (pid mismatch); otherwise fall back to the first entry.
        val candidate = entries.firstOrNull { it.pid != myPid } ?: entries.first()

        // A null description is stored as "" so the Snapshot fields stay non-null.
        val snapshot = Snapshot(
            reasonCode = candidate.reason,
            reasonLabel = reasonLabel(candidate.reason),
            status = candidate.status,
            importance = candidate.importance,
            description = candidate.description ?: "",
            timestampMs = candidate.timestamp,
            pssKb = candidate.pss,
            rssKb = candidate.rss,
        )
        // Only attach the trace when the reason has a meaningful stack
        // and the caller asked us to.
        val traceBytes = if (maxTraceBytes > 0 && snapshot.shouldAttachTrace()) {
            // This is reached only when the caller passed a positive cap and the reason is CRASH,
            // CRASH_NATIVE or ANR.
            readTraceBytes(candidate, maxTraceBytes)
        } else {
            null
        }
        return snapshot to traceBytes
    }

    /**
     * Drains the trace InputStream into a bounded byte array. The
     * stream is positional — read up to [maxBytes] then stop. Closes
     * the stream in a finally-equivalent block. Any failure yields null.
     */
    private fun readTraceBytes(
        candidate: android.app.ApplicationExitInfo,
        maxBytes: Int,
    ): ByteArray? {
        return try {
            // Many exits have no trace, so a null stream returns null before use{} runs.
            val stream = candidate.traceInputStream ?: return null
            stream.use { s ->
                val buf = ByteArray(maxBytes)
                var total = 0
                // A single read may return fewer bytes than asked, so the loop keeps reading until
                // the buffer is full or the stream ends.
                while (total < buf.size) {
                    val n = s.read(buf, total, buf.size - total)
                    // The requested length is always positive here, so n <= 0 means end of stream
                    // (-1).
                    if (n <= 0) break
                    total += n
                }
                // The result is trimmed to the bytes actually read. A 100KB trace with the 64KB
                // default gives 65536 bytes, a 3000-byte trace gives 3000, and an empty stream
                // gives null.
                if (total == 0) null else buf.copyOf(total)
            }
        } catch (t: Throwable) {
            // Throwable, not just Exception, is caught so a failing trace read still leaves the
            // snapshot usable.
            null
        }
    }

    /**
     * Human-readable label for the constants on
     * [android.app.ApplicationExitInfo].
     */
    fun reasonLabel(reason: Int): String = when (reason) {
        // Only the labels "CRASH", "CRASH_NATIVE" and "ANR" enable trace attachment in
        // Snapshot.shouldAttachTrace. Renaming those strings silently disables traces.
        android.app.ApplicationExitInfo.REASON_ANR -> "ANR"
        android.app.ApplicationExitInfo.REASON_CRASH -> "CRASH"
        android.app.ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        android.app.ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE"
        android.app.ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
        android.app.ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INIT_FAILURE"
        android.app.ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        android.app.ApplicationExitInfo.REASON_OTHER -> "OTHER"
        android.app.ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
        android.app.ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
        android.app.ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
        android.app.ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        android.app.ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
        android.app.ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
        14 -> "FREEZER" // REASON_FREEZER
        else -> "UNKNOWN_$reason"
    }

    /**
     * Snapshot of a historical exit. `pssKb` / `rssKb` are the memory
     * counters the system recorded at process death.
     */
    data class Snapshot(
        val reasonCode: Int,
        val reasonLabel: String,
        val status: Int,
        val importance: Int,
        val description: String,
        val timestampMs: Long,
        val pssKb: Long,
        val rssKb: Long,
    ) {
        /**
         * Returns true when the captured exit reason is one whose trace
         * is worth attaching: CRASH / CRASH_NATIVE / ANR.
         */
        fun shouldAttachTrace(): Boolean =
            reasonLabel == "CRASH" ||
                reasonLabel == "CRASH_NATIVE" ||
                reasonLabel == "ANR"

        /** Convenience: flattens the snapshot into `Map<String, String>` for `Sentry.setExtra`. */
        fun toExtras(): Map<String, String> = mapOf(
            "exit.reason" to reasonLabel,
            "exit.reason_code" to reasonCode.toString(),
            "exit.status" to status.toString(),
            "exit.importance" to importance.toString(),
            "exit.description" to description.take(200),
            "exit.timestamp_ms" to timestampMs.toString(),
            "exit.pss_kb" to pssKb.toString(),
            "exit.rss_kb" to rssKb.toString(),
        )
    }
}
