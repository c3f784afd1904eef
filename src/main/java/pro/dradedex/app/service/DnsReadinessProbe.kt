package pro.dradedex.app.service

import android.net.Network
import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Async DNS readiness probe.
 *
 * InetAddress.getAllByName() BLOCKS the calling thread while waiting for DNS.
 *
 * This probe runs the lookup on Dispatchers.IO and polls
 * until DNS resolves successfully, against the given network if one is passed.
 */
object DnsReadinessProbe {

    private const val TAG = "DradeDex.DnsReady"
    private const val POLL_DELAY_MS = 2000L
    private const val DEFAULT_HOST = "probe-host.example"

    /**
     * Suspends until DNS resolves against the given network or [maxWaitMs] expires.
     * @param network physical Network for DNS resolution, or null for the default resolver.
     * @return true if DNS resolved successfully, false if timed out.
     */
    suspend fun waitUntilReady(
        network: Network? = null,
        maxWaitMs: Long = 10_000L,
        host: String = DEFAULT_HOST,
    ): Boolean {
        val startMs = System.currentTimeMillis()
        var attempts = 0
        // The timeout is checked only before each attempt, so a slow blocking lookup or the 2s
        // delay can overrun maxWaitMs; with the 10s default, about 5 attempts fit if lookups fail
        // fast.
        while (System.currentTimeMillis() - startMs < maxWaitMs) {
            attempts++
            try {
                withContext(Dispatchers.IO) {
                    val result = if (network != null) {
                        // Resolves through the given Network's DNS rather than the process
                        // default.
                        network.getAllByName(host)
                    } else {
                        InetAddress.getAllByName(host)
                    }
                    // An empty result counts as not ready and follows the same retry path as a
                    // lookup failure.
                    if (result.isEmpty()) throw IllegalStateException("empty DNS response")
                }
                // Only log summary if it took > 1 attempt, to avoid spam
                if (attempts > 1) {
                    val src = if (network != null) "physical network" else "default resolver"
                    Log.i(TAG, "[DNS] DNS readiness check: OK via $src after $attempts attempts (${System.currentTimeMillis() - startMs}ms)")
                }
                return true
            } catch (e: Exception) {
                if (attempts == 1) {
                    SentryLogcatAdapter.w(TAG, "[DNS] DNS not ready after Doze exit (${e.message}), polling...")
                }
                delay(POLL_DELAY_MS)
            }
        }
        // Reports the configured limit, not the measured elapsed time, which may be larger.
        SentryLogcatAdapter.w(TAG, "[DNS] DNS readiness check TIMEOUT after $attempts attempts (${maxWaitMs}ms)")
        return false
    }
}
