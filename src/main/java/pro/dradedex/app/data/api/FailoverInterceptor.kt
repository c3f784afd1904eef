package pro.dradedex.app.data.api

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import io.nekohasekai.sfa.BuildConfig
import pro.dradedex.app.api.ApiDomainPool
import pro.dradedex.app.data.local.SecureStorage
import pro.dradedex.app.util.SentryReporter

/**
 * OkHttp interceptor implementing API domain failover with cascading retry.
 *
 * How it works:
 *   1. Builds the domain list: primary domain, static backup domains, then
 *      server-provided domains (from the stored ClientConfig) that match a known suffix.
 *   2. The list is reordered by [ApiDomainPool] according to success history.
 *   3. Each domain is tried in order; the first successful (2xx) response wins.
 *
 * Result cascading:
 *   Domain A → HTTP 200 → use
 *   Domain A → network error → try Domain B → HTTP 200 → use
 *   Domain A → HTTP 405/502/503/504 → try Domain B → ... → HTTP 200 → use
 *   Any other HTTP status → returned as-is (the domain is reachable)
 *   All network errors → throw IOException to caller
 *   All gateway errors → throw IOException to caller
 *
 * CDN-only domains (cdn.*) are only used for GET requests.
 *
 * If only one domain is available, the request is sent without failover
 * (redirects are still followed).
 */
class FailoverInterceptor @Inject constructor(
    private val secureStorage: SecureStorage,
    private val apiDomainPool: ApiDomainPool,
) : Interceptor {

    companion object {
        private const val TAG = "DradeDex.Failover"

        /**
         * Primary domain parsed from BuildConfig.AUTH_DOMAIN (.env file).
         */
        val primaryDomain: String by lazy {
            // This initializes on first access, so an invalid AUTH_DOMAIN throws on the first
            // request, not at startup. Later accesses rethrow, because lazy does not cache a
            // failed initializer.
            try {
                val uri = URI(BuildConfig.AUTH_DOMAIN)
                val domain = uri.host
                // Something like "api.host.tld" without a scheme parses with a null host, so
                // AUTH_DOMAIN must include a scheme.
                if (domain.isNullOrBlank()) {
                    throw IllegalStateException(
                        "AUTH_DOMAIN has no host: ${BuildConfig.AUTH_DOMAIN}"
                    )
                }
                Log.d(TAG, "Primary domain from .env: $domain")
                domain
            } catch (e: Exception) {
                // Log and report the fatal misconfiguration before crashing.
                Log.e(TAG, "FATAL: Failed to parse AUTH_DOMAIN from .env: ${BuildConfig.AUTH_DOMAIN}", e)
                SentryReporter.captureException(e, "FailoverInterceptor")
                throw IllegalStateException(
                    "Invalid AUTH_DOMAIN in .env: ${BuildConfig.AUTH_DOMAIN}", e
                )
            }
        }

        /**
         * Static backup domains from BuildConfig.AUTH_BACKUP_DOMAINS (.env file).
         * Placeholder domains (example.com, example.org, localhost) are filtered out
         * to prevent useless network attempts with unresolvable DNS.
         */
        val staticBackupDomains: List<String> by lazy {
            val domains = BuildConfig.AUTH_BACKUP_DOMAINS
                .split(",")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .filterNot { domain ->
                    val isPlaceholder = domain.contains("example.com")
                            || domain.contains("example.org")
                            || domain.contains("localhost")
                    if (isPlaceholder) {
                        Log.w(TAG, "Skipping placeholder backup domain: $domain")
                    }
                    isPlaceholder
                }
            Log.d(TAG, "Static backup domains from .env: $domains")
            domains
        }

        /** Status codes that cause failover to the next domain.
         *  405: method not allowed on this domain.
         *  502/503/504: gateway error at this domain. */
        private val GATEWAY_ERROR_CODES = setOf(405, 502, 503, 504)

        /** Status codes that indicate a redirect; method is preserved except for 303. */
        private val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)

        /**
         * Max redirects to follow (safety limit against loops).
         */
        private const val MAX_REDIRECTS = 5

        /** Short read timeout for lightweight GETs on failover. */
        const val LIGHTWEIGHT_GET_READ_TIMEOUT_MS: Int = 5_000

        /**
         * Longer read timeout for non-GET requests and heavy auth GETs.
         */
        const val AUTH_MUTATION_READ_TIMEOUT_MS: Int = 15_000

        /**
         * GET endpoints under /v1/auth that get the longer read timeout.
         * Config, providers, email check and devices endpoints use the short one.
         */
        fun isHeavyAuthGetPath(encodedPath: String): Boolean =
            encodedPath.startsWith("/v1/auth/") &&
                encodedPath != "/v1/auth/config" &&
                encodedPath != "/v1/auth/providers" &&
                encodedPath != "/v1/auth/email/check" &&
                !encodedPath.startsWith("/v1/auth/devices")

        /** Read timeout for a single failover probe; non-GET always uses heavy mutation timeout. */
        fun probeReadTimeoutMs(method: String, encodedPath: String): Int {
            // The method comparison ignores case, matching the GET check in getAllDomains.
            if (!method.equals("GET", ignoreCase = true)) {
                return AUTH_MUTATION_READ_TIMEOUT_MS
            }
            return if (isHeavyAuthGetPath(encodedPath)) {
                AUTH_MUTATION_READ_TIMEOUT_MS
            } else {
                LIGHTWEIGHT_GET_READ_TIMEOUT_MS
            }
        }
    }

    /**
     * Manually follow HTTP redirects, preserving method + body.
     *
     * Each redirect re-issues the original request (same method and body; a 303 becomes a GET) to the
     * resolved Location URL, up to [MAX_REDIRECTS] times.
     *
     * @param chain The interceptor chain to proceed with.
     * @param originalRequest The original request with the correct method and body.
     * @param response The initial response that may contain a redirect.
     * @return Final response after following redirects (method-preserved).
     */
    private fun followRedirectsPreservingMethod(
        chain: Interceptor.Chain,
        originalRequest: Request,
        response: Response
    ): Response {
        var current = response
        var redirectCount = 0
        // The request each hop re-issues: the original one, or its GET form once a 303 turned it.
        var reissued = originalRequest

        // Stops after MAX_REDIRECTS (5) hops even if the last response is still a redirect; that
        // redirect response is then returned to the caller as-is.
        while (current.code in REDIRECT_CODES && redirectCount < MAX_REDIRECTS) {
            val locationHeader = current.header("Location")
            if (locationHeader.isNullOrBlank()) {
                Log.w(
                    TAG,
                    "      Redirect ${current.code} has no Location header, stopping"
                )
                break
            }

            // Resolve relative URL against the current request URL
            val redirectUrl = current.request.url.resolve(locationHeader)
            if (redirectUrl == null) {
                Log.w(TAG, "      Cannot resolve Location '$locationHeader', stopping")
                break
            }

            Log.w(
                TAG,
                "      REDIRECT ${current.code}: ${current.request.method} ${current.request.url.encodedPath} → ${redirectUrl.encodedPath}"
            )
            // A 303 turns any method other than GET or HEAD into a GET without a body, for this hop
            // and every later one.
            if (current.code == 303 &&
                !reissued.method.equals("GET", ignoreCase = true) &&
                !reissued.method.equals("HEAD", ignoreCase = true)
            ) {
                reissued = reissued.newBuilder().get()
                    .removeHeader("Content-Type")
                    .removeHeader("Content-Length")
                    .removeHeader("Transfer-Encoding")
                    .build()
            }
            Log.w(
                TAG,
                "      Reissuing as: ${reissued.method} $redirectUrl"
            )

            // Close the response we're about to supersede
            current.close()

            // Build a new request to the redirect URL, preserving the method and body.
            // Credentials are only carried over to the same host or a known API domain over HTTPS.
            val redirectBuilder = reissued.newBuilder()
                .url(redirectUrl)
            // Credentials are kept only if the target is the same host or a known API host, and
            // the hop does not downgrade from HTTPS to HTTP. An HTTP-to-HTTP hop still keeps them.
            val keepsCredentials =
                (redirectUrl.host == current.request.url.host || isKnownApiHost(redirectUrl.host)) &&
                    (redirectUrl.isHttps || !current.request.url.isHttps)
            if (!keepsCredentials) {
                Log.w(TAG, "      Redirect leaves known API hosts, dropping credential headers")
                redirectBuilder
                    .removeHeader("Authorization")
                    .removeHeader("Proxy-Authorization")
                    .removeHeader("Cookie")
            }
            val redirectRequest = redirectBuilder.build()

            Log.d(TAG, "      redirect request method: ${redirectRequest.method}, body: ${redirectRequest.body != null}")

            // Proceed down the chain with the redirected request
            current = chain.proceed(redirectRequest)
            Log.d(TAG, "      redirect response: HTTP ${current.code} from ${current.request.url.host}")
            redirectCount++
        }

        if (redirectCount > 0) {
            Log.d(TAG, "      Followed $redirectCount redirect(s), final: HTTP ${current.code} ${current.request.url.encodedPath}")
        }

        return current
    }

    /** Returns true if the domain is a CDN-only domain (cdn.*) that does NOT support POST/PUT/etc.
     *  Only these domains are restricted to GET requests during failover. */
    private fun isCdnOnlyDomain(domain: String): Boolean = domain.startsWith("cdn.")

    /** Returns true if the host is the primary, a static backup, or matches a known direct-domain suffix. */
    private fun isKnownApiHost(host: String): Boolean {
        // This uses the same suffix rule as getAllDomains, so any host allowed as a
        // server-provided domain also keeps credentials across redirects.
        if (host == primaryDomain || host in staticBackupDomains) return true
        return BuildConfig.DIRECT_DOMAIN_SUFFIXES
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .any { suffix -> host == suffix.trimStart('.') || host.endsWith(suffix) }
    }

    /**
     * All domains to try for a request, sorted by success-history priority.
     *
     * Order before reordering:
     *   1. Primary domain
     *   2. Static backup domains (cdn.* ones only for GET requests)
     *   3. Server-provided domains matching a known direct-domain suffix
     */
    private fun getAllDomains(method: String): List<String> {
        val isGet = method.equals("GET", ignoreCase = true)
        val domains = mutableListOf<String>()
        // The primary is always first before reordering. The `!in domains` checks below drop
        // duplicates, so a backup equal to the primary is not tried twice.
        domains.add(primaryDomain)

        for (backupDomain in staticBackupDomains) {
            if (backupDomain !in domains) {
                // The cdn.* check applies only to static backups. Server-provided domains are
                // filtered by suffix alone.
                if (!isGet && isCdnOnlyDomain(backupDomain)) {
                    Log.d(TAG, "Skipping CDN-only domain '$backupDomain' for $method request (CDN only supports GET)")
                    continue
                }
                domains.add(backupDomain)
            }
        }

        // Known suffixes that server-provided domains must match.
        val directDomainSuffixes = BuildConfig.DIRECT_DOMAIN_SUFFIXES
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        // Extract server-provided domains from ClientConfig.
        //
        // Safety: only add domains matching a known suffix family.
        // Stale/unknown domains get filtered out instead of polluting the list.
        val serverClientConfig = secureStorage.getClientConfig()
        val serverProvidedDomains: List<String> =
            serverClientConfig?.apiDomains ?: emptyList()

        if (serverProvidedDomains.isNotEmpty()) {
            for (serverDomain in serverProvidedDomains) {
                if (serverDomain !in domains) {
                    // A suffix such as ".example.net" matches "example.net" itself and any host
                    // ending in ".example.net". A suffix written without a leading dot matches by
                    // plain endsWith.
                    val matchesKnownSuffix = directDomainSuffixes.any { suffix ->
                        serverDomain == suffix.trimStart('.') || serverDomain.endsWith(suffix)
                    }
                    if (matchesKnownSuffix) {
                        domains.add(serverDomain)
                    } else {
                        Log.w(
                            TAG,
                            "Skipping server-provided domain '$serverDomain' — " +
                                "does not match any known suffix $directDomainSuffixes " +
                                "(likely stale server config)",
                        )
                    }
                }
            }
        }

        // Reorder by success history — previously-working domains first.
        val reordered = apiDomainPool.reorder(domains)
        Log.d(TAG, "All domains for $method (priority order): $reordered")
        return reordered
    }

    /**
     * Intercept every outgoing request and try domains in order.
     *
     * Single-domain mode: tries only that domain (with redirect following).
     *   An IOException is thrown directly — there is no fallback.
     * Cascade mode: iterates all domains. On each attempt, redirects
     *   are followed manually via [followRedirectsPreservingMethod] so that
     *   the request method and body are preserved.
     *   - IOException → try next domain
     *   - 2xx (after redirect following) → return
     *   - Gateway error (405/502/503/504) → try next domain
     *   - Any other status → return as-is
     *   - All network errors → throw last IOException
     *   - Any gateway error and no other result → throw IOException
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        // The domain list is rebuilt for every request, so a changed ClientConfig or pool order
        // applies from the next call on.
        val domains = getAllDomains(originalRequest.method)

        // ─── Single domain mode: no failover, still follow redirects ───
        if (domains.size <= 1) {
            Log.d(TAG, "┌─ REQUEST (no failover): ${originalRequest.method} ${originalRequest.url}")
            val response = chain.proceed(originalRequest)
            val code = response.code
            Log.d(TAG, "│  ← HTTP ${code}")
            // Follow redirects manually to preserve the request method.
            val finalResponse = followRedirectsPreservingMethod(chain, originalRequest, response)
            Log.d(TAG, "└─ final HTTP ${finalResponse.code} ${finalResponse.request.url.encodedPath}")
            return finalResponse
        }

        // ─── Cascading failover: try all domains ───
        Log.d(TAG, "┌─ REQUEST: ${originalRequest.method} ${originalRequest.url.encodedPath}")
        Log.d(TAG, "│  domains: $domains")
        Log.d(
            TAG,
            "│  failoverConnectTimeout=${BuildConfig.FAILOVER_CONNECT_TIMEOUT_MS}ms  readTimeout=${BuildConfig.HTTP_READ_TIMEOUT_MS}ms"
        )

        var lastException: IOException? = null
        var lastGatewayStatusCode: Int? = null
        var lastGatewayDomain: String? = null

        domains.forEachIndexed { index, domain ->
            try {
                // Build new request targeting this specific domain
                val newUrl = originalRequest.url.newBuilder()
                    .host(domain)
                    .build()
                val newRequest = originalRequest.newBuilder()
                    .url(newUrl)
                    .build()

                Log.d(TAG, "│  [$index] → ${originalRequest.method} https://$domain${newRequest.url.encodedPath}")

                // The timeout is chosen from the original path. For example, GET /v1/auth/config
                // gets 5 000 ms, while GET /v1/auth/session or any POST gets 15 000 ms.
                val probeReadTimeoutMs = probeReadTimeoutMs(originalRequest.method, originalRequest.url.encodedPath)
                val probeChain = chain
                    .withConnectTimeout(BuildConfig.FAILOVER_CONNECT_TIMEOUT_MS.toInt(), TimeUnit.MILLISECONDS)
                    .withReadTimeout(probeReadTimeoutMs, TimeUnit.MILLISECONDS)
                // A timeout on this probe surfaces as an IOException, which moves on to the next
                // domain rather than failing the whole request.
                val response = probeChain.proceed(newRequest)
                val code = response.code
                Log.d(TAG, "│  [$index] ← HTTP $code from $domain (redirects will follow)")

                // Follow redirects manually, preserving the request method and body,
                // with the same probe timeouts.
                val finalResponse = followRedirectsPreservingMethod(probeChain, originalRequest, response)
                val finalCode = finalResponse.code

                // isSuccessful means 200..299. Success is credited to the domain tried, even if a
                // redirect ended on a different host.
                if (finalResponse.isSuccessful) {
                    Log.d(TAG, "└─ [$index] ✓ $domain  HTTP $finalCode")
                    // Track this domain as successful for future requests.
                    try {
                        apiDomainPool.markSuccess(domain)
                    } catch (e: Throwable) {
                        // Pool bookkeeping must not affect the response.
                    }
                    return finalResponse
                }

                // Gateway error (405/502/503/504) — try next domain.
                if (finalCode in GATEWAY_ERROR_CODES) {
                    Log.w(TAG, "│  [$index] ✗ $domain  HTTP $finalCode (${if (finalCode == 405) "method not allowed on this domain" else "gateway error"}) → try next")
                    lastGatewayStatusCode = finalCode
                    // Close the final response to release the connection back to the pool.
                    finalResponse.close()
                    lastGatewayDomain = domain
                    // This is a return from the lambda and acts like continue. The other returns
                    // in the loop leave intercept itself.
                    return@forEachIndexed  // → next domain
                }

                // Not a gateway error — the domain is reachable, return the response as-is.
                // 429: rate-limited — log the Retry-After hint and record a breadcrumb.
                if (finalCode == 429) {
                    val retryAfterHeader = finalResponse.header("Retry-After")
                    val retryAfterMs = RetryAfterParser.parseHeader(retryAfterHeader)
                    Log.w(TAG, "└─ [$index] ~ $domain  HTTP 429 (rate-limited, Retry-After=${retryAfterHeader} → ${retryAfterMs}ms)")
                    SentryReporter.addBreadcrumb(
                        category = "auth_throttle",
                        message = "HTTP 429 from $domain ${newRequest.method} ${newRequest.url.encodedPath}",
                        data = mapOf(
                            "retry_after_s" to (retryAfterMs / 1000).toString(),
                            "domain" to domain,
                            "path" to newRequest.url.encodedPath,
                        ),
                    )
                    return finalResponse
                }
                Log.d(TAG, "└─ [$index] ~ $domain  HTTP $finalCode (reachable, returning)")
                return finalResponse
            } catch (e: IOException) {
                lastException = e
                Log.w(
                    TAG,
                    "│  [$index] ✗ $domain  IOException: ${e.javaClass.simpleName}: ${e.message}"
                )
                // Report failure to pool so this domain is demoted in fallback
                // ordering for subsequent requests.
                try {
                    apiDomainPool.markFailure(domain)
                } catch (markErr: Throwable) {
                    // Pool bookkeeping must not affect failover.
                }
            }
        }

        // At least one domain returned a gateway error.
        if (lastGatewayStatusCode != null) {
            Log.e(TAG, "└─ All domains returned gateway errors (last: $lastGatewayDomain HTTP $lastGatewayStatusCode)")
            SentryReporter.captureMessage(
                "All domains returned gateway errors (last: $lastGatewayDomain HTTP $lastGatewayStatusCode)",
                source = "FailoverInterceptor"
            )
            throw IOException("All API domains returned gateway errors (last: $lastGatewayDomain HTTP $lastGatewayStatusCode)")
        }

        // All network errors — report and throw the last one.
        val exception = lastException ?: IOException("All API domains unreachable")
        Log.e(TAG, "└─ All ${domains.size} domains UNREACHABLE (network errors only)")
        SentryReporter.captureException(exception, source = "FailoverInterceptor")
        throw exception!!
    }
}
