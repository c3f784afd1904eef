package pro.dradedex.app.api

import android.util.Log
import io.nekohasekai.sfa.database.Settings
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.SentryLogcatAdapter
import javax.inject.Inject
import javax.inject.Singleton

// Tracks which API domain is currently preferred so callers can try domains in order of what worked last.
@Singleton
class ApiDomainPool internal constructor(
    private val storage: Storage,
) {

    /**
     * Dagger/Hilt entry point; tests use the internal constructor to inject an in-memory Storage.
     */
    @Inject
    constructor() : this(
        storage = DefaultStorage,
    )


    /**
     * Volatile only gives visibility; increments from concurrent callers can be lost, which at
     * worst delays a demotion.
     */
    @Volatile
    private var consecutiveFailures: Int = 0

    // The domain currently promoted to the head of the pool. Empty string = no preference yet.
    var activeDomain: String
        get() = storage.value
        /**
         * Every write goes straight to Storage, so the preference survives process restarts.
         */
        private set(value) {
            storage.value = value
        }

    // Moves the active domain to the front of [domains], keeping the rest in order.
    fun reorder(domains: List<String>): List<String> {
        val current = activeDomain
        // Blank means no preference, so the caller's order stands.
        if (current.isBlank() || current == domains.firstOrNull()) return domains
        val idx = domains.indexOf(current)
        // A domain absent from the list (idx -1) is never inserted; the list is returned
        // unchanged.
        if (idx <= 0) return domains
        // Example: active "b", domains [a, b, c] gives [b, a, c].
        return buildList(domains.size) {
            add(current)
            for (i in domains.indices) if (i != idx) add(domains[i])
        }
    }

    // Records a successful response on [domain]; if it isn't already the active domain, promotes it and reports the rotation to Sentry.
    fun markSuccess(domain: String) {
        if (domain.isBlank()) return
        // Any success clears the failure streak, even on a non-active domain.
        consecutiveFailures = 0
        if (domain == activeDomain) return
        val (previous, next) = Pair(activeDomain, domain)
        activeDomain = next
        Log.i("DradeDex.ApiDomainPool", "rotate: '$previous' → '$next'")
        // Reporting failures are swallowed so telemetry can never break request handling.
        runCatching {
            Sentry.withScope { scope ->
                scope.level = SentryLevel.INFO
                scope.setTag("api.domain.active", next)
                // First promotion from the empty state has no previous domain, so no rotation tag
                // is set.
                if (previous.isNotBlank()) {
                    scope.setTag("api.domain.rotation", "$previous->$next")
                }
                Sentry.addBreadcrumb("ApiDomainPool: active domain $previous -> $next")
            }
        }
    }

    // Counts failures on the active domain; after DEMOTE_THRESHOLD in a row the preference is cleared.
    fun markFailure(domain: String) {
        // Failures on non-active domains are ignored; only the promoted domain can be demoted.
        if (domain.isBlank() || domain != activeDomain) return
        consecutiveFailures++
        val failures = consecutiveFailures
        // With DEMOTE_THRESHOLD 3, the third failure in a row clears the preference and the
        // counter.
        if (failures >= DEMOTE_THRESHOLD) {
            SentryLogcatAdapter.w("DradeDex.ApiDomainPool", "demote '$domain' after $failures consecutive failures")
            runCatching {
                Sentry.withScope { scope ->
                    scope.level = SentryLevel.WARNING
                    scope.setTag("api.domain.demoted", domain)
                    Sentry.addBreadcrumb("ApiDomainPool: demoted $domain after $failures failures")
                }
            }
            consecutiveFailures = 0
            // Clearing makes reorder return callers' default order until a new success promotes a
            // domain.
            activeDomain = ""
        }
    }

    fun reset() {
        consecutiveFailures = 0
        activeDomain = ""
    }

    interface Storage {
        var value: String
    }

    object DefaultStorage : Storage {
        /**
         * Read and write errors from Settings are swallowed; a failed read yields "", meaning no
         * preference.
         */
        override var value: String
            get() = runCatching { Settings.apiDomainActive }.getOrDefault("")
            set(v) { runCatching { Settings.apiDomainActive = v } }
    }

    companion object {
        private const val TAG = "DradeDex.ApiDomainPool"
        private const val DEMOTE_THRESHOLD = 3
    }
}
