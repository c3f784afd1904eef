package pro.dradedex.app.data.api

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Dns implementation with a contract tightened for the VPN-block use case:
 *
 *   1. The system resolver gets a short grace ([dohLaunchDelayMs]) to
 *      return (typically <50ms on healthy networks → fast path).
 *   2. If it doesn't return within that grace, we race 5 DoH resolvers in
 *      parallel (Cloudflare + four fallbacks). The HTTP path tolerates
 *      partial DNS filters and asleep system resolvers better than the
 *      plain system route, while the short grace keeps healthy-network
 *      handshakes near system-DNS latency. If the system resolver returns
 *      inside the grace, we never even touch DoH.
 *   3. The first resolver reply with addresses wins; the rest are cancelled.
 *   4. **All resolvers have an absolute deadline of [parallelTimeoutMs].**
 *      If none of them finish in time, we throw [UnknownHostException] so
 *      the caller can fail over.
 *
 * Why a custom Dns at all? The default `Dns.SYSTEM` can block for a long
 * time when DNS is filtered, and a thread-pool-with-deadline approach
 * lets us *bound* the hang.
 *
 * The DoH servers below are **blocking robustness** (stop the handshake
 * from sitting on a dead system resolver). A filter may block some public
 * recursive resolvers on :443 wholesale, which is why several vendors on
 * different infrastructure are used. Any one reachable resolver is enough
 * to break the stall.
 */
internal class TimeoutDns(
    private val delegate: Dns = Dns.SYSTEM,
    private val parallelTimeoutMs: Long = PARALLEL_TIMEOUT_MS,
    private val dohLaunchDelayMs: Long = DOH_LAUNCH_DELAY_MS,
) : Dns {

    /**
     * Threads are daemon so pending lookups never keep the process alive; the cached pool grows
     * per lookup, since each call may submit up to six tasks at once.
     */
    private val executor = Executors.newCachedThreadPool { r ->
        Thread(r, "okhttp-dns").apply { isDaemon = true }
    }

    override fun lookup(hostname: String): List<InetAddress> {
        // Deadline is measured from entry, so the system grace period counts against the same
        // budget: with defaults, DoH gets at most about 1500ms after launch.
        val deadline = System.currentTimeMillis() + parallelTimeoutMs
        var lastError: String? = null

        // Step 1 — give the system resolver a short grace. Fast
        // DNS works (the common case) and we exit here without
        // launching DoH at all.
        val systemFuture = executor.submit<List<InetAddress>> { delegate.lookup(hostname) }
        val systemResult = try {
            // Returns within the grace only if the system resolver finishes; the future keeps
            // running afterwards and joins the race below.
            systemFuture.get(dohLaunchDelayMs, TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            null  // fall through to DoH race
        } catch (e: ExecutionException) {
            // System resolver tossed — fall through to DoH.
            // ExecutionException's own message is null when no String was
            // passed, so peek at the cause first and fall back to the wrapper.
            // (kept as a hint when reporting why all resolvers failed)
            lastError = e.cause?.message ?: e.message
            // A failed system lookup is treated like a slow one, so DoH still runs even when the
            // system resolver answered with an error.
            null
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            throw UnknownHostException("DNS interrupted for $hostname")
        }
        // An empty list from the delegate is not accepted as an answer; it falls through to DoH
        // instead.
        if (systemResult != null && systemResult.isNotEmpty()) {
            Log.d(TAG, "[$hostname] system DNS fast-path: ${systemResult.size} addr(s)")
            return systemResult
        }

        // Step 2 — system resolver was slow or errored. Race all DoH
        // resolvers in parallel. First one to return an A record wins.
        Log.d(TAG, "[$hostname] system DNS slow/failed — launching ${DOH_POOL.size} DoH resolvers")
        val dohFutures = DOH_POOL.map { url ->
            executor.submit<List<InetAddress>> { resolveViaDoH(hostname, url) }
        }

        // We also keep the system resolver racing in the background; it is
        // checked first on every pass.
        val allFutures = listOf(systemFuture) + dohFutures

        // Polling rather than blocking on one future lets whichever resolver finishes first win,
        // checking the system future first each pass.
        while (System.currentTimeMillis() < deadline) {
            for (future in allFutures) {
                if (future.isDone) {
                    try {
                        val addrs = future.get()
                        // A finished future with an empty list is skipped, not treated as failure,
                        // so a later resolver can still win.
                        if (addrs != null && addrs.isNotEmpty()) {
                            // cancel everything else
                            allFutures.forEach { it.cancel(true) }
                            Log.d(TAG, "[$hostname] resolved via parallel resolver: ${addrs.size} addr(s)")
                            return addrs
                        }
                    } catch (e: ExecutionException) {
                        // Keep the *root-cause* message, not the wrapper's
                        // always-null one — otherwise lastError is "null"
                        // and the all-resolvers-failed log is useless.
                        if (lastError == null) lastError = e.cause?.message ?: e.message
                    } catch (_: Exception) {
                        // cancelled or interrupted — keep looping
                    }
                }
            }
            // Stops early once every resolver has failed instead of sleeping until the deadline.
            if (allFutures.all { it.isDone }) break
            // busy-wait yield: 50ms sleep keeps battery sane without
            // burning the deadline budget
            try { Thread.sleep(50) } catch (_: InterruptedException) {
                // Restores the interrupt flag and falls through to the failure path, so an
                // interrupted lookup ends in UnknownHostException.
                Thread.currentThread().interrupt()
                break
            }
        }

        // Step 3 — deadline reached or every resolver failed; whatever is
        // still running is killed.
        val timedOut = allFutures.any { !it.isDone }
        // Cancelling with interrupt frees pool threads still blocked in system DNS or DoH calls.
        allFutures.forEach { it.cancel(true) }
        // Only the first error seen is kept, so the reported reason is whichever resolver failed
        // first, typically the system one.
        val reason = when {
            timedOut && lastError != null -> "timed out after ${parallelTimeoutMs}ms: $lastError"
            timedOut -> "timed out after ${parallelTimeoutMs}ms"
            lastError != null -> lastError
            else -> "no resolver returned an address"
        }
        SentryLogcatAdapter.w(TAG, "[$hostname] all resolvers failed: $reason")
        throw UnknownHostException("DNS lookup failed for $hostname: $reason")
    }

    /**
     * Resolve [hostname] via DNS-over-HTTPS. Throws [UnknownHostException]
     * if the endpoint fails, returns a non-success status or returns no
     * A records.
     *
     * Uses the JSON DoH API: GET with `?name=HOST&type=A` returns JSON
     * with an `Answer` array; we read `Answer[].type == 1 && Answer[].data`.
     */
    private fun resolveViaDoH(hostname: String, dohUrl: String): List<InetAddress> {
        // Reuse a dedicated tiny HTTP client so failures here don't
        // affect the main client. 1.5s connect/read timeouts keep the
        // worst-case race bounded even without relying on the outer
        // future cancellation.
        val client = dohClient
        // The hostname is inserted unencoded into the query string.
        val request = Request.Builder()
            .url("$dohUrl?name=$hostname&type=A")
            .addHeader("Accept", "application/dns-json")
            .build()
        try {
            val resp = client.newCall(request).execute()
            val body = resp.body?.string()
            // The body is read before closing, so the status check below uses values already
            // captured.
            resp.close()
            if (!resp.isSuccessful || body.isNullOrBlank()) {
                throw UnknownHostException("DoH $dohUrl HTTP ${resp.code} for $hostname")
            }
            val addrs = parseDohJson(body)
            if (addrs.isEmpty()) {
                throw UnknownHostException("DoH returned no A records for $hostname")
            }
            Log.d(TAG, "[$hostname] DoH $dohUrl → ${addrs.size} addr(s)")
            return addrs
        } catch (e: UnknownHostException) {
            // Rethrown unchanged so its message is not wrapped a second time by the generic
            // handler.
            throw e
        } catch (e: Exception) {
            throw UnknownHostException("DoH $dohUrl error for $hostname: ${e.message}")
        }
    }

    private fun parseDohJson(json: String): List<InetAddress> {
        val addrs = mutableListOf<InetAddress>()
        try {
            val root = JSONObject(json)
            // Any status other than 0 (NOERROR), or a missing status, yields no addresses and so
            // an UnknownHostException upstream.
            if (root.optInt("Status", -1) != 0) return addrs  // RCODE != NOERROR
            val answer = root.optJSONArray("Answer") ?: return addrs
            for (i in 0 until answer.length()) {
                val a = answer.getJSONObject(i)
                // Only type 1 answers are used; CNAME entries in the same array are skipped, so
                // AAAA-only hosts fail DoH.
                if (a.optInt("type", -1) == 1) {  // A record
                    val data = a.optString("data", "")
                    if (data.isNotBlank()) {
                        // data holds an IP literal, so getByName parses it without a lookup;
                        // unparsable entries are dropped individually.
                        try { addrs += InetAddress.getByName(data) } catch (_: Exception) {}
                    }
                }
            }
        } catch (_: Exception) {
            // malformed JSON — fall through to empty result
        }
        return addrs
    }

    /**
     * Built once on first DoH use and shared by all concurrent resolver tasks.
     */
    private val dohClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(Dns.SYSTEM)  // bootstrap via system DNS — DoH servers
                              // are accessed by IP literal in DOH_POOL,
                              // so no recursion.
            .connectTimeout(1500, TimeUnit.MILLISECONDS)
            .readTimeout(1500, TimeUnit.MILLISECONDS)
            .build()
    }

    companion object {
        private const val TAG = "DradeDex.Dns"
        /**
         * Total wall-clock budget for the entire DNS resolution.
         * If no resolver returns within this window, the lookup
         * is considered failed.
         */
        const val PARALLEL_TIMEOUT_MS = 2_000L
        /**
         * How long the system resolver gets a head-start before DoH
         * racing begins.
         */
        const val DOH_LAUNCH_DELAY_MS = 500L

        // Cloudflare/Google/Yandex/Alibaba/Tencent — IP literals so the
        // resolver path itself doesn't need DNS. Independent vendors, so a
        // filter blocking one vendor's address set leaves others reachable.
        // Each returns {"Status":0,"Answer":[...]} to ?name&type=A.
        private val DOH_POOL = System.getProperty("dradedex.doh_pool")?.split(",") ?: listOf(
            "https://1.1.1.1/dns-query",          // Cloudflare
            "https://8.8.8.8/dns-query",          // Google
            "https://77.88.8.8/dns-query",        // Yandex
            "https://223.5.5.5/dns-query",        // Alibaba
            "https://1.12.12.12/dns-query",       // Tencent
        )
    }
}
