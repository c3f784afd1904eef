/*
 * Filters VpnEvents before they reach onDeliver, applying generation, reentrancy, duplicate and
 * rate checks in a fixed order. The first failing check decides the drop and is counted in an
 * immutable stats snapshot. dispatch is synchronized, so the mutable dedup, reentry and timestamp
 * state is touched by one thread at a time. stats is volatile, so other threads read the latest
 * snapshot.
 */
package pro.dradedex.app.service.statemachine

import io.sentry.android.core.SentryLogcatAdapter
import java.util.ArrayDeque

/**
 * VpnEvent ingress contract: validates generations and throttles events before delivery.
 *
 * Rules:
 * - Drop event if [generation] < current - 1 (stale; allow one-wave lag).
 * - Drop event if [generation] > current (future).
 * - Drop observation events raised while another observation is being delivered.
 * - Drop repeats of the same event type within [dedupWindowMs].
 * - Drop events beyond [maxEventsPerSec] within the last second.
 */
class EventIngressAdapter(
    private val currentGeneration: () -> Long,
    private val dedupWindowMs: Long = 500L,
    private val maxEventsPerSec: Int = 20,
    private val onDeliver: (VpnEvent, String) -> Unit,
) {
    /**
     * Each counter is bumped by copying, so a reader of stats always sees one whole snapshot.
     */
    data class IngressStats(
        val accepted: Long = 0L,
        val staleDrops: Long = 0L,
        val futureDrops: Long = 0L,
        val dedupDrops: Long = 0L,
        val rateLimited: Long = 0L,
        val observationChainDrops: Long = 0L,
    )

    @Volatile
    var stats: IngressStats = IngressStats()
        private set

    private var lastEventName: String? = null
    private var lastEventTimeMs: Long = 0L
    private var observationReentryDepth: Int = 0
    /**
     * Holds times of events that passed the earlier checks, including ones then rate-limited, so a
     * sustained burst keeps the window full.
     */
    private val eventTimestamps = ArrayDeque<Long>()

    @Synchronized
    fun dispatch(
        event: VpnEvent,
        generation: Long = currentGeneration(),
        context: String = "",
        source: String = "unknown",
    ): Boolean {
        val now = System.currentTimeMillis()
        val name = event::class.simpleName ?: "Unknown"
        val cur = currentGeneration()

        if (generation > cur) {
            stats = stats.copy(futureDrops = stats.futureDrops + 1)
            SentryLogcatAdapter.w(TAG, "ingress drop future: event=$name gen=$generation cur=$cur source=$source")
            return false
        }

        // With cur = 5, generations 4 and 5 pass, 3 is stale and 6 is future.
        if (generation < cur - 1) {
            stats = stats.copy(staleDrops = stats.staleDrops + 1)
            SentryLogcatAdapter.w(TAG, "ingress drop stale: event=$name gen=$generation cur=$cur source=$source $context")
            return false
        }

        if (VpnEventTaxonomy.isObservation(event) && observationReentryDepth > 0) {
            stats = stats.copy(observationChainDrops = stats.observationChainDrops + 1)
            SentryLogcatAdapter.w(TAG, "ingress drop observation chain: event=$name source=$source")
            return false
        }

        // Only the class simple name is compared, so same-type events with different payloads
        // count as repeats. With the 500 ms default, a second one 300 ms later is dropped.
        if (name == lastEventName && (now - lastEventTimeMs) < dedupWindowMs) {
            stats = stats.copy(dedupDrops = stats.dedupDrops + 1)
            return false
        }

        eventTimestamps.addLast(now)
        // This is a sliding one-second window. With the default of 20, a 21st timestamp within
        // 1000 ms makes the size 21 and the event is dropped.
        while (eventTimestamps.isNotEmpty() && eventTimestamps.first() < now - 1000L) {
            eventTimestamps.removeFirst()
        }
        if (eventTimestamps.size > maxEventsPerSec) {
            stats = stats.copy(rateLimited = stats.rateLimited + 1)
            return false
        }

        // Dedup state changes only on acceptance, so dropped events do not extend the dedup
        // window.
        lastEventName = name
        lastEventTimeMs = now
        stats = stats.copy(accepted = stats.accepted + 1)
        val isObservation = VpnEventTaxonomy.isObservation(event)
        if (isObservation) observationReentryDepth++
        try {
            onDeliver(event, context)
        } finally {
            // Runs even if onDeliver throws, so a failed delivery does not leave later
            // observations blocked.
            if (isObservation) observationReentryDepth = (observationReentryDepth - 1).coerceAtLeast(0)
        }
        return true
    }

    private fun bump(block: (IngressStats) -> IngressStats) {
        stats = block(stats)
    }

    companion object {
        private const val TAG = "DradeDex.EventIngress"
    }
}
