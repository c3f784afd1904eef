/*
 * Repeats a suspend callback on the given scope until stopped; start cancels any earlier loop from
 * this instance before launching a new one, and stop cancels it.
 */
package pro.dradedex.app.service

import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Coroutine ticker that runs [tick] every [intervalMs] until stopped.
 */
class ConnectionHealthSupervisor(
    private val scope: CoroutineScope,
    private val tick: suspend () -> Unit,
    private val intervalMs: Long = ControlPlaneTelemetry.tickIntervalMs(),
) {
    private var job: Job? = null

    fun start() {
        job?.cancel()
        job = scope.launch {
            while (isActive) {
                try {
                    tick()
                } catch (t: Throwable) {
                    SentryLogcatAdapter.e("DradeDex.HealthSupervisor", "tick failed", t)
                }
                // The pause follows each tick, so the period is tick time plus intervalMs.
                delay(intervalMs)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}
