package pro.dradedex.app.observability

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import io.sentry.Sentry
import io.sentry.SentryLevel

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Detects UI freezes on the main thread.
 *
 * Strategy: a dedicated background thread pings the main thread every
 * [POLL_INTERVAL_MS]; if more than [FREEZE_THRESHOLD_MS] goes by without
 * a pong, we treat it as a main-thread freeze and capture a Sentry
 * event with the main-thread stack trace attached as an extra.
 *
 *   - One daemon thread for the lifetime of the process; steady-state
 *     cost is a single Handler post every 500ms.
 *   - Throttled: at most one Sentry event per [COOLDOWN_MS].
 *   - Start and capture are wrapped in try/catch so a misbehaving
 *     watchdog can't take down the app.
 */
object MainThreadFreezeWatchdog {

    private const val TAG = "DradeDex.FreezeWatchdog"

    /** How often the background pinger sends a wake-up to the main thread. */
    private const val POLL_INTERVAL_MS = 500L

    /** Maximum allowed pong latency before we treat it as a freeze. */
    private const val FREEZE_THRESHOLD_MS = 800L

    /** Minimum spacing between consecutive Sentry captures (so a 10s freeze doesn't spam). */
    private const val COOLDOWN_MS = 30_000L

    private val started = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Uptime timestamp (millis) of the most recent reply from the main thread. */
    @Volatile private var lastBeatAtMs: Long = 0L

    /** Uptime timestamp of the most recent Sentry capture, used for cooldown. */
    @Volatile private var lastReportAtMs: Long = 0L

    /**
     * Spins up the watchdog. Idempotent — only the first call actually
     * spawns the thread; subsequent calls are no-ops.
     */
    fun start() {
        // Only the first caller wins the CAS, so concurrent or repeated calls never spawn a second
        // thread. The flag stays set even if the try block below fails, so start cannot be
        // retried.
        if (!started.compareAndSet(false, true)) return

        try {
            val monitorThread = HandlerThread("DradeDex-FreezeWatchdog").apply {
                // As a daemon thread, the pinger does not keep the JVM alive.
                isDaemon = true
                start()
            }
            val monitorHandler = Handler(monitorThread.looper)

            // Prime the beat so we don't false-positive on the very first poll.
            lastBeatAtMs = SystemClock.uptimeMillis()

            monitorHandler.postDelayed(object : Runnable {
                override fun run() {
                    val nowMs = SystemClock.uptimeMillis()
                    val sinceBeatMs = nowMs - lastBeatAtMs
                    val sinceReportMs = nowMs - lastReportAtMs

                    // Both conditions must hold. lastReportAtMs starts at 0 and uptime counts from
                    // boot, so the first freeze is reportable once uptime passes 30s. After that,
                    // one long freeze yields a single event and later polls are suppressed by the
                    // cooldown.
                    if (sinceBeatMs >= FREEZE_THRESHOLD_MS && sinceReportMs >= COOLDOWN_MS) {
                        // The duration is the beat age at this poll, not the total freeze length.
                        // It snaps to the 500ms poll grid: with a beat at 0 and the main thread
                        // stuck, polls at 500 and 1000 see 500 and then 1000, so 1000ms is
                        // reported as long_stall.
                        reportFreeze(durationMs = sinceBeatMs)
                        // This is stamped after reporting so that the cooldown counts from this
                        // detection.
                        lastReportAtMs = nowMs
                    }
                    // Ask the main thread to record a fresh beat.
                    mainHandler.post { lastBeatAtMs = SystemClock.uptimeMillis() }

                    // Re-arm.
                    monitorHandler.postDelayed(this, POLL_INTERVAL_MS)
                }
            }, POLL_INTERVAL_MS)

            // This is only reached when thread creation and the first post succeeded.
            Log.i(TAG, "started (threshold=${FREEZE_THRESHOLD_MS}ms, poll=${POLL_INTERVAL_MS}ms)")
        } catch (e: Exception) {
            // Defensive: a watchdog that crashes is worse than no watchdog.
            io.sentry.android.core.SentryLogcatAdapter.w(TAG, "start failed: ${e.message}")
        }
    }

    /**
     * Captures a Sentry message + extras with the main-thread stack at
     * the moment of detection.
     */
    private fun reportFreeze(durationMs: Long) {
        // Seriousness band for the "freeze.category" tag: anything ≥ 1000ms
        // is treated as a long stall.
        val category = if (durationMs >= 1_000L) "long_stall" else "micro_stall"

        io.sentry.android.core.SentryLogcatAdapter.w(
            TAG,
            "UI frozen for ${durationMs}ms (category=$category)",
        )

        // Snapshot the main thread's stack via Looper; failures yield an empty stack.
        val mainThread: Thread? = runCatching { Looper.getMainLooper().thread }.getOrNull()
        // Reading another thread's stack can throw or return null. Either case becomes an empty
        // array, which the code below renders as "<unavailable>".
        val stack: Array<StackTraceElement> = runCatching { mainThread?.stackTrace }
            .getOrNull()
            ?: emptyArray()

        val stackText = if (stack.isEmpty()) {
            "<unavailable>"
        } else {
            // This is the same "  at frame" layout a Java stack trace uses.
            stack.joinToString(separator = "\n") { "  at $it" }
        }

        // The topmost frame from our own (or libbox) code fingerprints the
        // freeze; falls back to the top frame of the stack.
        val topOurFrame = stack.firstOrNull {
            // firstOrNull scans from the top of the stack, so the innermost matching frame is
            // chosen, not the outermost.
            it.className.startsWith("pro.dradedex.") ||
                it.className.startsWith("io.nekohasekai.sfa") ||
                it.className.startsWith("io.nekohasekai.libbox") ||
                it.className.startsWith("libbox.")
        } ?: stack.firstOrNull()
        // This label goes into the tag, the fingerprint and the message. "unknown" appears only
        // when the stack is empty.
        val topFrameLabel = topOurFrame?.let { "${it.className}.${it.methodName}" } ?: "unknown"

        io.sentry.android.core.SentryLogcatAdapter.w(
            TAG,
            "main-thread stack at freeze (top=$topFrameLabel):\n$stackText",
        )

        // Capture as Sentry MESSAGE, tagged on the scope so it can be
        // filtered by `freeze.detected = true`.
        runCatching {
            // withScope keeps these tags and the level off the global scope, so they do not leak
            // onto later events.
            Sentry.withScope { scope ->
                scope.level = SentryLevel.WARNING
                scope.setTag("freeze.detected", "true")
                scope.setTag("freeze.category", category)
                scope.setTag("freeze.duration_ms", durationMs.toString())
                // The label is cut to 200 characters to keep the tag value short.
                scope.setTag("freeze.main_top_frame", topFrameLabel.take(200))
                // Events are grouped by top frame, so freezes at different call sites become
                // separate issues.
                scope.setFingerprint(mutableListOf("ui-freeze", topFrameLabel))
                // The stack text is capped at 8000 characters so a deep stack cannot bloat the
                // event.
                scope.setExtra("main_thread_stack", stackText.take(8_000))
                scope.setExtra("main_thread_name", mainThread?.name ?: "<null>")
                scope.setExtra("main_thread_state", mainThread?.state?.name ?: "<null>")
                Sentry.captureMessage(
                    "UI freeze: ${durationMs}ms ($category) @ $topFrameLabel",
                )
            }
        }
    }
}
