/*
 * Classifies raw sing-box log lines into LogEvent values by case-insensitive substring checks, and
 * pulls out details such as readable error reasons, backend addresses, SNI domains and device
 * counts. classify is the entry point: it runs its checks in a fixed order and returns the first
 * match, so an earlier check wins over any later one. Load-balancer lines (hysteria2-lb or
 * vless-lb) and discovery lines each get their own group of checks before any generic error
 * handling. The retry and backoff helpers work on exceptions rather than log text. Apart from the
 * per-key regex cache, the object keeps no state.
 */
package pro.dradedex.app.service

import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Parses sing-box log messages into structured events.
 */
object SingBoxLogParser {

    /**
     * Events that classify can return; NONE means no check matched, so the line is not of
     * interest.
     */
    enum class LogEvent {
        HYSTERIA2_CONNECTED,
        HYSTERIA2_DISCONNECTED,
        DISCOVERY_SUCCESS,
        DISCOVERY_BACKEND_FOUND,
        DISCOVERY_FAILURE,
        HMAC_ERROR,
        DIAL_AUTH_FAILED,
        DEVICE_LIMIT,
        DEVICE_BLOCKED,
        SUBSCRIPTION_EXPIRED,
        QUOTA_EXCEEDED,
        AUTH_FAILED,
        SESSION_KICKED,
        CONNECTION_REFUSED,
        TIMESTAMP_ERROR,
        TLS_ERROR,
        ACCOUNT_SUSPENDED,
        GENERIC_ERROR,
        DISCOVERY_TRIGGER,
        BOX_SERVICE_START,
        HYSTERIA2_LB_INFO,
        DISCOVERY_INFO,
        NONE
    }

    /**
     * Returns on the first match, so order sets priority: trigger and BoxService.Start tags win
     * even over lines that contain "error". Disconnection is checked before connection because a
     * line like "backend: x client disconnected" also contains "connected" and would otherwise
     * count as connected. vless-lb lines take the same load-balancer branch, since
     * isHysteria2LbMessage also matches "vless-lb".
     */
    fun classify(msg: String): LogEvent {
        if (msg.contains("[triggerEagerConnection]")) return LogEvent.DISCOVERY_TRIGGER
        if (msg.contains("[BoxService.Start]")) return LogEvent.BOX_SERVICE_START
        if (isHysteria2LbMessage(msg) && isHysteria2Disconnected(msg)) return LogEvent.HYSTERIA2_DISCONNECTED
        if (isHysteria2LbMessage(msg) && isHysteria2Connected(msg)) return LogEvent.HYSTERIA2_CONNECTED
        if (isHysteria2LbMessage(msg) && isBackendFound(msg)) return LogEvent.DISCOVERY_BACKEND_FOUND
        if (isHysteria2LbMessage(msg) && isReconnectionFailure(msg)) return LogEvent.DISCOVERY_FAILURE
        if (isHysteria2LbMessage(msg) && isDiscoveryFailure(msg)) return LogEvent.DISCOVERY_FAILURE
        if (isHysteria2LbMessage(msg) && isDeviceLimitError(msg)) return LogEvent.DEVICE_LIMIT
        if (isHysteria2LbMessage(msg) && isDeviceBlockedError(msg)) return LogEvent.DEVICE_BLOCKED
        if (isHysteria2LbMessage(msg) && isSubscriptionExpiredError(msg)) return LogEvent.SUBSCRIPTION_EXPIRED
        if (isHysteria2LbMessage(msg) && isQuotaExceededError(msg)) return LogEvent.QUOTA_EXCEEDED
        if (isHysteria2LbMessage(msg) && isLbAuthFailed(msg)) return LogEvent.DIAL_AUTH_FAILED
        // Any other hysteria2-lb/vless-lb message - classify as info, do not escalate
        if (isHysteria2LbMessage(msg)) return LogEvent.HYSTERIA2_LB_INFO
        // Discovery category
        if (isDiscoveryMessage(msg) && isBackendFound(msg)) return LogEvent.DISCOVERY_BACKEND_FOUND
        // Backend-found is checked first, so a discovery line that names a selected backend and
        // also says "connection established" gives DISCOVERY_BACKEND_FOUND.
        if (isDiscoveryMessage(msg) && isDiscoverySuccess(msg)) return LogEvent.DISCOVERY_SUCCESS
        if (isDiscoveryMessage(msg) && isDiscoveryFailure(msg)) return LogEvent.DISCOVERY_FAILURE
        if (isDiscoveryMessage(msg)) return LogEvent.DISCOVERY_INFO
        if (isHmacError(msg)) return LogEvent.HMAC_ERROR
        if (isDialAuthFailed(msg)) return LogEvent.DIAL_AUTH_FAILED
        // Only lines outside the load-balancer and discovery groups get here; "error" is matched
        // case-insensitively.
        if (msg.contains("error", ignoreCase = true)) return classifyErrorLine(msg)
        return LogEvent.NONE
    }

    // --- Category predicates ---

    fun isHysteria2LbMessage(msg: String): Boolean =
        msg.contains("[hysteria2-lb]") || msg.contains("hysteria2-lb", ignoreCase = true) ||
        msg.contains("vless-lb", ignoreCase = true)

    // === vless-lb backend pool ===

    fun isVlessLbMessage(msg: String): Boolean =
        msg.contains("[vless-lb]") || msg.contains("vless-lb", ignoreCase = true)

    fun isVlessLbConnected(msg: String): Boolean =
        isVlessLbMessage(msg) && isHysteria2Connected(msg) // same "connected to" pattern

    /**
     * The vless check runs first, so a line that names both pools gives "proxy-vless".
     */
    fun extractOutboundTag(msg: String): String? {
        if (isVlessLbMessage(msg)) return "proxy-vless"
        if (msg.contains("hysteria2-lb", ignoreCase = true)) return "proxy-hy2"
        return null
    }

    /**
     * The third case matches any line with "backend:" and "connected", including "disconnected",
     * so callers that care about disconnects must check isHysteria2Disconnected first, as classify
     * does.
     */
    fun isHysteria2Connected(msg: String): Boolean =
        msg.contains("connected to", ignoreCase = true) ||
        msg.contains("client connected", ignoreCase = true) ||
        (msg.contains("backend:", ignoreCase = true) && msg.contains("connected", ignoreCase = true))

    /**
     * An "Application error" counts only together with "0x0".
     */
    fun isHysteria2Disconnected(msg: String): Boolean =
        msg.contains("client disconnected", ignoreCase = true) ||
        msg.contains("connection closed", ignoreCase = true) ||
        msg.contains("connection lost", ignoreCase = true) ||
        msg.contains("accepting stream failed", ignoreCase = true) ||
        (msg.contains("Application error", ignoreCase = true) && msg.contains("0x0", ignoreCase = true))

    fun isDiscoveryMessage(msg: String): Boolean =
        msg.contains("discovery", ignoreCase = true)

    fun isBackendFound(msg: String): Boolean =
        msg.contains("discovered backend", ignoreCase = true) ||
        msg.contains("backend selected", ignoreCase = true)

    fun isDiscoverySuccess(msg: String): Boolean =
        msg.contains("successfully connected", ignoreCase = true) ||
        msg.contains("connection established", ignoreCase = true)

    /**
     * "context canceled" also counts as a discovery failure, so a cancelled discovery line gives
     * DISCOVERY_FAILURE and not DISCOVERY_INFO.
     */
    fun isDiscoveryFailure(msg: String): Boolean =
        msg.contains("Initial discovery failed", ignoreCase = true) ||
        msg.contains("LB discovery failed", ignoreCase = true) ||
        msg.contains("failed to resolve backend hostname", ignoreCase = true) ||
        msg.contains("context canceled", ignoreCase = true) ||
        msg.contains("no allowed geos", ignoreCase = true)

    fun isHmacError(msg: String): Boolean =
        msg.contains("invalid_signature", ignoreCase = true) ||
        msg.contains("invalid signature", ignoreCase = true) ||
        (msg.contains("HMAC", ignoreCase = true) && msg.contains("failed", ignoreCase = true))

    /**
     * Both phrases must appear; a DialConn failure with no mention of authentication does not
     * match.
     */
    fun isDialAuthFailed(msg: String): Boolean =
        msg.contains("DialConn failed", ignoreCase = true) &&
        msg.contains("authentication", ignoreCase = true)

    /**
     * Unlike isDialAuthFailed, it also accepts ListenPacket failures but needs the full phrase
     * "authentication failed".
     */
    fun isLbAuthFailed(msg: String): Boolean =
        (msg.contains("DialConn failed", ignoreCase = true) ||
         msg.contains("ListenPacket failed", ignoreCase = true)) &&
        msg.contains("authentication failed", ignoreCase = true)

    /**
     * All three must hold: "authentication failed", "status code: 404", and either a hysteria2-lb
     * outbound DialConn/ListenPacket failure or a urltest outbound; the message is lowercased once
     * so every check ignores case.
     */
    fun isInternalLbAuthFailure(msg: String): Boolean {
        val lower = msg.lowercase()
        return lower.contains("authentication failed") &&
            lower.contains("status code: 404") && (
                (lower.contains("outbound/hysteria2-lb") &&
                    (lower.contains("dialconn failed") || lower.contains("listenpacket failed"))) ||
                lower.contains("outbound/urltest") ||
                lower.contains("using outbound/urltest")
            )
    }

    fun isReconnectionFailure(msg: String): Boolean =
        msg.contains("reconnection failed", ignoreCase = true) ||
        msg.contains("all backends failed", ignoreCase = true) ||
        msg.contains("no backends available", ignoreCase = true)

    /**
     * The first true branch wins. For example, "error: dns: exchange failed: authentication
     * failed" hits the DNS branch and gives GENERIC_ERROR, not AUTH_FAILED, and any line with
     * "certificate" gives TLS_ERROR before the auth checks are reached.
     */
    private fun classifyErrorLine(msg: String): LogEvent = when {
        isDeviceLimitError(msg) -> LogEvent.DEVICE_LIMIT
        isDeviceBlockedError(msg) -> LogEvent.DEVICE_BLOCKED
        isSubscriptionExpiredError(msg) -> LogEvent.SUBSCRIPTION_EXPIRED
        isQuotaExceededError(msg) -> LogEvent.QUOTA_EXCEEDED
        msg.contains("session_kicked", ignoreCase = true) ||
        msg.contains("force_replace", ignoreCase = true) ||
        msg.contains("kicked", ignoreCase = true) -> LogEvent.SESSION_KICKED
        msg.contains("account_suspended", ignoreCase = true) ||
        msg.contains("user_suspended", ignoreCase = true) ||
        msg.contains("account_banned", ignoreCase = true) ||
        msg.contains("user_banned", ignoreCase = true) -> LogEvent.ACCOUNT_SUSPENDED
        msg.contains("timestamp out of range", ignoreCase = true) ||
        msg.contains("timestamp_error", ignoreCase = true) ||
        msg.contains("clock skew", ignoreCase = true) -> LogEvent.TIMESTAMP_ERROR
        msg.contains("connection refused", ignoreCase = true) -> LogEvent.CONNECTION_REFUSED
        msg.contains("tls:", ignoreCase = true) ||
        msg.contains("x509:", ignoreCase = true) ||
        msg.contains("certificate", ignoreCase = true) ||
        msg.contains("TLS handshake", ignoreCase = true) ||
        msg.contains("bad certificate", ignoreCase = true) -> LogEvent.TLS_ERROR
        msg.contains("dns:", ignoreCase = true) && msg.contains("exchange failed", ignoreCase = true) ->
            LogEvent.GENERIC_ERROR
        msg.contains("authentication failed", ignoreCase = true) ||
        msg.contains("auth failed", ignoreCase = true) ||
        msg.contains("not_authenticated", ignoreCase = true) -> LogEvent.AUTH_FAILED
        else -> LogEvent.GENERIC_ERROR
    }

    // --- Reason extraction ---

    fun extractErrorReason(msg: String): String = when {
        // Most checks here are case-sensitive; only NXDOMAIN ignores case. In the fallback,
        // substringAfter returns the whole message when "failed:" is absent, so the result is the
        // trimmed text after "failed:" (or the full line), cut to 100 characters.
        msg.contains("context canceled") -> "Connection timeout"
        msg.contains("context deadline exceeded") -> "Discovery timeout"
        msg.contains("no route to host") -> "Server unreachable"
        msg.contains("connection refused") -> "Connection refused"
        msg.contains("no such host") -> "DNS resolution failed"
        msg.contains("NXDOMAIN", ignoreCase = true) -> "Backend hostname not found (DNS NXDOMAIN)"
        msg.contains("failed to resolve backend hostname") -> "Backend hostname not found"
        msg.contains("no allowed geos") -> "No servers available in your region"
        msg.contains("timestamp out of range") -> "Time synchronization error"
        msg.contains("no available ne") -> "Network unavailable"
        else -> msg.substringAfter("failed:").trim().take(100)
    }

    /**
     * True if any connectivity pattern appears; "failed to dial lb" counts only together with an
     * availability, reachability or timeout word.
     */
    fun isNetworkRelatedFailure(msg: String): Boolean {
        val lower = msg.lowercase()
        return lower.contains("no available ne") ||
               lower.contains("network unreachable") ||
               lower.contains("no route to host") ||
               lower.contains("network is unreachable") ||
               lower.contains("connect: network is down") ||
               lower.contains("dial wlan") ||
               lower.contains("context canceled") ||
               lower.contains("context deadline") ||
               lower.contains("dialconn failed") ||
               lower.contains("i/o timeout") ||
               (lower.contains("failed to dial lb") && (lower.contains("no available") || lower.contains("unreachable") || lower.contains("timeout") || lower.contains("no ava"))) ||
               (lower.contains("lookup") && lower.contains("no such host")) ||
               (lower.contains("failed to discover backend") && lower.contains("failed to dial"))
    }

    /**
     * Check if a DISCOVERY_FAILURE is likely caused by auth/key issues,
     * as opposed to simple connectivity/DNS problems.
     */
    fun isAuthRelatedDiscoveryFailure(msg: String): Boolean {
        // Lowercased once so every later check ignores case.
        val lower = msg.lowercase()

        // DNS exchange failures are not auth-related.
        if (lower.contains("dns:") && lower.contains("exchange failed")) {
            // The DNS exclusion runs first, so a DNS exchange failure that also contains
            // "unauthorized" or "hmac" still returns false.
            return false
        }

        return lower.contains("invalid_signature") || lower.contains("invalid signature") ||
               lower.contains("hmac") ||
               // "failed to resolve backend hostname" is not treated as auth-related here.
               lower.contains("not_authenticated") ||
               lower.contains("authentication failed") || lower.contains("auth failed") ||
               lower.contains("key_id") || lower.contains("unknown key") ||
               lower.contains("signature mismatch") || lower.contains("signature verification") ||
               lower.contains("unauthorized")
    }

    /**
     * Detect runtime data-plane timeout patterns.
     *
     * A timeout counts when it comes with:
     *  - "outbound/urltest" = tunnel health check fail
     *  - "backend not available" = agent's tunnel reported down
     *  - DNS "dns:" exchange failures to critical hosts
     */
    fun isRuntimeDataPlaneTimeout(msg: String): Boolean {
        // Requires one of two timeout phrases; without them the result is false whatever else the
        // line says.
        val lower = msg.lowercase()
        if (!lower.contains("context deadline exceeded") && !lower.contains("timeout waiting for initial connection")) return false

        // Outbound with no specific destination = tunnel health check
        if (lower.contains("outbound/urltest") || lower.contains("backend not available")) return true

        // DNS exchange failure only counts for our own hosts.
        if (lower.contains("dns:") && lower.contains("exchange failed"))
            // DNS timeouts count only when the queried name matches one of the host fragments in
            // isVpnCriticalHost; other DNS timeouts return false.
            return isVpnCriticalHost(lower)

        return false
    }

    /**
     * Expects already lowercased text, since every fragment is lowercase and contains is
     * case-sensitive here.
     */
    internal fun isVpnCriticalHost(lcMsg: String): Boolean =
        lcMsg.contains("tunnelco.example") || lcMsg.contains("tunnelco-api.example") ||
        lcMsg.contains("tunnelco-gate.example") ||
        lcMsg.contains(".tunnelco.") || lcMsg.contains(" tunnelco.")

    /**
     * Detect TUN forwarder interface binding denial on Android.
     * Message: "bind forwarder to interface: bind: operation not permitted"
     */
    fun isTunForwarderBindDenied(msg: String): Boolean {
        val lower = msg.lowercase()
        return lower.contains("bind forwarder to interface") &&
               (lower.contains("operation not permitted") || lower.contains("permission denied"))
    }

    /**
     * Removes CSI escape sequences such as ESC[0;32m, leaving the plain log text.
     */
    fun stripAnsi(text: String): String =
        ANSI_ESCAPE_REGEX.replace(text, "")

    // --- SNI / backend extraction ---

    fun isTlsSniOverride(msg: String): Boolean =
        msg.contains("tls_sni override", ignoreCase = true)

    /**
     * For "tls_sni override: ... sni=edge.test" it returns "edge.test"; it returns null when the
     * pattern is absent.
     */
    fun extractSniDomain(msg: String): String? =
        TLS_SNI_OVERRIDE_REGEX.find(msg)?.groupValues?.get(1)

    /**
     * displayAddress is what gets shown; fqdn keeps the hostname when one was found, even if an IP
     * is displayed.
     */
    data class BackendAddress(val displayAddress: String, val fqdn: String?)

    fun extractBackendAddress(msg: String): BackendAddress? {
        val fqdn = BACKEND_REGEX.find(msg)?.groupValues?.get(1)?.trim()
        val ip = IP_REGEX.find(msg)?.groupValues?.get(1)?.trim()
        return when {
            ip != null -> BackendAddress(displayAddress = ip, fqdn = fqdn)
            fqdn != null -> BackendAddress(displayAddress = fqdn, fqdn = fqdn)
            else -> {
                val anyIp = ANY_IP_REGEX.find(msg)?.groupValues?.get(1)
                anyIp?.let { BackendAddress(displayAddress = it, fqdn = null) }
            }
        }
    }

    // --- Device-count extraction helpers ---

    private val DEVICE_COUNT_REGEX_CACHE = mutableMapOf<String, Regex>()

    /**
     * Compiles one regex per key and caches it, so repeated calls reuse it. With key "active",
     * "Active: 3" gives 3; it returns null when the key is absent or the digits overflow Int.
     */
    fun extractDeviceCount(msg: String, key: String): Int? {
        val regex = DEVICE_COUNT_REGEX_CACHE.getOrPut(key) {
            Regex("$key[=:]\\s*(\\d+)", RegexOption.IGNORE_CASE)
        }
        return regex.find(msg)?.groupValues?.get(1)?.toIntOrNull()
    }

    /**
     * These four predicates serve both the load-balancer branch in classify and classifyErrorLine,
     * so the same phrases give the same event in both places.
     */
    fun isDeviceLimitError(msg: String): Boolean =
        msg.contains("device_limit", ignoreCase = true) ||
        msg.contains("device limit exceeded", ignoreCase = true) ||
        msg.contains("dev_limit_exceeded", ignoreCase = true)

    fun isDeviceBlockedError(msg: String): Boolean =
        msg.contains("device_blocked", ignoreCase = true) ||
        msg.contains("device blocked", ignoreCase = true)

    fun isSubscriptionExpiredError(msg: String): Boolean =
        msg.contains("subscription_expired", ignoreCase = true) ||
        msg.contains("subscription expired", ignoreCase = true)

    fun isQuotaExceededError(msg: String): Boolean =
        msg.contains("quota_exceeded", ignoreCase = true) ||
        msg.contains("quota exceeded", ignoreCase = true)

    // --- Retry logic ---

    fun shouldRetry(exception: Throwable, discoveryFailed: Boolean): Boolean {
        // A failed discovery never retries, whatever the exception.
        if (discoveryFailed) return false

        // A null message becomes empty, so no non-retryable pattern can match and the decision
        // falls to the exception type.
        val message = exception.message ?: ""
        // Checked before the type, so a SocketTimeoutException whose message mentions
        // "authentication" is not retried.
        val nonRetryable = NON_RETRYABLE_PATTERNS.any { message.contains(it, ignoreCase = true) }
        if (nonRetryable) return false

        // Only timeouts, unknown hosts, or messages about unreachable networks or reset
        // connections are retried; anything else returns false.
        return when {
            exception is SocketTimeoutException -> true
            exception is UnknownHostException -> true
            message.contains("network unreachable", ignoreCase = true) -> true
            message.contains("connection reset", ignoreCase = true) -> true
            else -> false
        }
    }

    /**
     * Doubles from one second per attempt: attempt 1 gives 1000 ms, 2 gives 2000 ms, 5 gives 16000
     * ms, and 6 would give 32000 ms but is capped at 30000.
     */
    fun computeBackoff(attemptNumber: Int, maxBackoffMs: Long = 30000): Long {
        val baseBackoffMs = 1000L
        // Limiting the shift to 14 keeps the product at most 16,384,000 ms, well within Long,
        // before the cap is applied.
        val exponentialBackoff = baseBackoffMs * (1L shl minOf(attemptNumber - 1, 14))
        return exponentialBackoff.coerceAtMost(maxBackoffMs)
    }

    // --- Pre-compiled regexes ---

    private val ANSI_ESCAPE_REGEX = Regex("\u001B\\[[0-9;]*[a-zA-Z]")
    /**
     * Captures the hostname after the first "backend...:" and drops any ":port" suffix.
     */
    private val BACKEND_REGEX = Regex("backend[^:]*:\\s*([\\w.-]+)(?::\\d+)?")
    /**
     * Captures everything inside "(IP: ...)" up to the closing parenthesis.
     */
    private val IP_REGEX = Regex("\\(IP:\\s*([^)]+)\\)")
    /**
     * Matches any dotted quad and does not check that each octet is at most 255.
     */
    private val ANY_IP_REGEX = Regex("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})")
    private val TLS_SNI_OVERRIDE_REGEX = Regex("tls_sni override:.*sni=([\\w.-]+)")
    /**
     * Matched case-insensitively as substrings of the exception message in shouldRetry; one match
     * is enough to block a retry.
     */
    private val NON_RETRYABLE_PATTERNS = listOf(
        "discovery", "HMAC", "balancer", "context canceled",
        "context deadline exceeded", "authentication", "unauthorized",
        "invalid key", "Connection timeout after", "device_limit",
        "LB rejected", "NXDOMAIN", "failed to resolve backend hostname"
    )
}
