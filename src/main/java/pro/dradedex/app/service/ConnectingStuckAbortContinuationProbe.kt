/*
 * Formats tagged log lines for an abort taken while a connection is stuck connecting, and runs
 * that abort as a fixed sequence of caller-supplied steps. runPreserveIntentContinuation arms a
 * watchdog first, logs a marker between steps, and disarms the watchdog in a finally block
 * whatever the outcome. A shared flag, set just before publishing, tells the watchdog callback
 * whether to report a stall.
 */
package pro.dradedex.app.service

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Log markers for the CONNECTING stuck abort path.
 *
 * [runPreserveIntentContinuation] is generic; the caller injects the real stop / purge / publish steps.
 */
object ConnectingStuckAbortContinuationProbe {

    const val LOG_PREFIX = "[CONNECTING_STUCK_ABORT]"
    /**
     * Delay handed to armWatchdog; if the steps have not reached publishing within 5 000 ms, the
     * stall marker is logged.
     */
    const val WATCHDOG_MS = 5_000L

    fun abortBranchEnter(reason: String): String = "$LOG_PREFIX abort_branch_enter reason=$reason"

    fun postStopSnapshot(reason: String): String = "$LOG_PREFIX post_stop_snapshot reason=$reason"

    fun postPurgeDone(reason: String): String = "$LOG_PREFIX post_purge_done reason=$reason"

    fun prePublish(reason: String): String = "$LOG_PREFIX pre_publish reason=$reason"

    fun abortBranchThrow(reason: String, err: String?): String =
        "$LOG_PREFIX abort_branch_throw reason=$reason err=${err ?: "null"}"

    fun abortBranchCancel(reason: String, err: String?): String =
        "$LOG_PREFIX abort_branch_cancel reason=$reason err=${err ?: "null"}"

    fun abortBranchWatchdog(reason: String, stack: String): String =
        "$LOG_PREFIX abort_branch_watchdog stall reason=$reason stack=$stack"

    fun teardownWaitTimeout(reason: String, elapsedMs: Long, lastStep: String): String =
        "$LOG_PREFIX teardown_wait_timeout reason=$reason elapsedMs=$elapsedMs lastStep=$lastStep"

    fun hardTeardownStep(reason: String, step: String): String =
        "$LOG_PREFIX hard_teardown_step step=$step reason=$reason"

    /**
     * Reuses the post_stop_snapshot event name with an extra purge_deferred key, so a search for
     * that event also finds the deferred case.
     */
    fun purgeDeferredTeardownInFlight(reason: String): String =
        "$LOG_PREFIX post_stop_snapshot reason=$reason purge_deferred=teardown_in_flight"

    /**
     * Runs [stopStep], then [afterStopPurge] with its result, then [publishStep].
     * [stopStep] returns true while teardown is still in flight (purge deferred).
     * Logs a watchdog marker with the calling thread's stack if [publishStep]
     * has not been reached within [WATCHDOG_MS].
     */
    fun runPreserveIntentContinuation(
        reason: String,
        log: (String) -> Unit,
        armWatchdog: (delayMs: Long, onStall: () -> Unit) -> () -> Unit,
        stopStep: () -> Boolean,
        afterStopPurge: (Boolean) -> Unit,
        publishStep: () -> Unit,
    ) {
        // Atomic because the stall callback may run on whatever thread armWatchdog uses; once set,
        // a late callback logs nothing.
        val terminated = AtomicBoolean(false)
        // Captured here so the stall callback dumps the stack of the thread running the steps, not
        // its own.
        val abortThread = Thread.currentThread()
        val disarmWatchdog = armWatchdog(WATCHDOG_MS) {
            if (!terminated.get()) {
                val stack = abortThread.stackTrace.joinToString("\n") { "  at $it" }
                log(abortBranchWatchdog(reason, stack.ifEmpty { "(empty)" }))
            }
        }
        try {
            log(abortBranchEnter(reason))
            val teardownInFlight: Boolean
            try {
                teardownInFlight = stopStep()
            } catch (t: CancellationException) {
                log(abortBranchCancel(reason, t.message))
                throw t
            } catch (t: Throwable) {
                log(abortBranchThrow(reason, t.message))
                throw t
            }
            log(postStopSnapshot(reason))
            // With teardown in flight, the deferred marker takes the place of post_purge_done, yet
            // afterStopPurge still runs, with true.
            if (teardownInFlight) {
                log(purgeDeferredTeardownInFlight(reason))
            }
            afterStopPurge(teardownInFlight)
            if (!teardownInFlight) {
                log(postPurgeDone(reason))
            }
            log(prePublish(reason))
            terminated.set(true)
            publishStep()
        } finally {
            disarmWatchdog()
        }
    }
}
