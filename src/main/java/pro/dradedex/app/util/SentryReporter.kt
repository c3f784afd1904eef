package pro.dradedex.app.util

import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel
import java.util.concurrent.ConcurrentHashMap

// Thin reporting front for the app: exceptions, messages and breadcrumbs go to Sentry with the
// reporting component as the "source" tag. Reporting failures are swallowed so telemetry can never
// break the caller.
object SentryReporter {

    // Minimum gap between two events that share a throttle key.
    private const val THROTTLE_WINDOW_MS = 10 * 60 * 1000L

    /**
     * Concurrent, because throttled messages may be reported from any thread.
     */
    private val lastThrottledAt = ConcurrentHashMap<String, Long>()

    fun captureException(
        throwable: Throwable,
        source: String? = null,
        extras: Map<String, String> = emptyMap(),
        module: String? = null,
    ) {
        runCatching {
            // withScope keeps these tags and extras on this event only.
            Sentry.withScope { scope ->
                (source ?: module)?.let { scope.setTag("source", it) }
                extras.forEach { (key, value) -> scope.setExtra(key, value) }
                Sentry.captureException(throwable)
            }
        }
    }

    fun captureMessage(
        message: String,
        source: String? = null,
        extras: Map<String, String> = emptyMap(),
        level: SentryLevel = SentryLevel.INFO,
        tags: Map<String, String> = emptyMap(),
    ) {
        runCatching {
            Sentry.withScope { scope ->
                source?.let { scope.setTag("source", it) }
                tags.forEach { (key, value) -> scope.setTag(key, value) }
                extras.forEach { (key, value) -> scope.setExtra(key, value) }
                Sentry.captureMessage(message, level)
            }
        }
    }

    // Sends at most one message per [key] within THROTTLE_WINDOW_MS; the rest are dropped.
    fun captureMessageThrottled(
        key: String,
        message: String,
        source: String? = null,
        tags: Map<String, String> = emptyMap(),
        level: SentryLevel = SentryLevel.INFO,
    ) {
        val now = System.currentTimeMillis()
        val last = lastThrottledAt[key]
        // The first call for a key always sends. The window counts from the last message sent;
        // dropped calls do not extend it.
        if (last != null && now - last < THROTTLE_WINDOW_MS) return
        lastThrottledAt[key] = now
        // "throttle_key" is added last, so it replaces a caller tag of the same name.
        captureMessage(message, source, level = level, tags = tags + ("throttle_key" to key))
    }

    fun addBreadcrumb(
        category: String,
        message: String,
        data: Map<String, String> = emptyMap(),
        level: SentryLevel = SentryLevel.INFO,
        extras: Map<String, String> = emptyMap(),
    ) {
        runCatching {
            val breadcrumb = Breadcrumb().apply {
                this.category = category
                this.message = message
                this.level = level
                (data + extras).forEach { (key, value) -> setData(key, value) }
            }
            // Breadcrumbs are not events; they ride along with later captured events.
            Sentry.addBreadcrumb(breadcrumb)
        }
    }
}
