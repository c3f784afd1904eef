package pro.dradedex.app.domain.model

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import pro.dradedex.app.data.api.RetryAfterParser
import pro.dradedex.app.data.api.TokenRefreshCoordinator

/**
 * Type-safe error model for VPN connection failures.
 *
 * Each error has:
 * - code: Machine-readable identifier for UI/metrics aggregation
 * - userMessage: Short human-readable text shown to user
 * - technicalMessage: Detailed info for logs (may contain IPs/hosts -- not for UI display)
 * - action: Suggested user action (retry, re-login, contact support)
 * - canRetry: Whether immediate retry might succeed
 */
sealed class VpnError(
    val code: String,
    val userMessage: String,
    val technicalMessage: String,
    val action: ErrorAction = ErrorAction.NONE,
    val canRetry: Boolean = false
) {
    // ==================== Network errors (NET_*) ====================

    /** Device has no internet connectivity */
    data object NoInternet : VpnError(
        code = "NET_NO_INTERNET",
        userMessage = "No internet connection. Check your network.",
        technicalMessage = "No internet connection (UnknownHostException or similar)",
        action = ErrorAction.CHECK_CONNECTION,
        canRetry = true
    )

    /** Network is unreachable (different from no connectivity) */
    data object NetworkUnreachable : VpnError(
        code = "NET_UNREACHABLE",
        userMessage = "Network unreachable. Check your internet connection.",
        technicalMessage = "Network unreachable",
        action = ErrorAction.CHECK_CONNECTION,
        canRetry = true
    )

    /** Network is validated but blocks the VPN path; waiting to reconnect. */
    data class NetworkBlocked(
        val server: String = "",
        val details: String = ""
    ) : VpnError(
        code = "NET_BLOCKED",
        userMessage = "Network is blocking the VPN path. Waiting to reconnect…",
        technicalMessage = buildString {
            /**
             * The server and details parts are appended only when not empty, so a default instance
             * gives just this fixed prefix.
             */
            append("NET_BLOCKED on validated network")
            if (server.isNotEmpty()) append(" server=$server")
            if (details.isNotEmpty()) append(" ($details)")
        },
        action = ErrorAction.CHECK_CONNECTION,
        canRetry = true
    )

    /** Connection timed out */
    data class ConnectionTimeout(
        val timeoutSeconds: Int = 30
    ) : VpnError(
        code = "NET_TIMEOUT",
        userMessage = "Connection timed out. Check your internet and try again.",
        technicalMessage = "Connection timeout after ${timeoutSeconds}s",
        action = ErrorAction.RETRY,
        canRetry = true
    )

    /** Connection aborted by the system rather than the user */
    data object SystemAborted : VpnError(
        code = "SYSTEM_ABORT",
        userMessage = "Connection interrupted. Reconnecting…",
        technicalMessage = "Connection aborted by system (not user)",
        action = ErrorAction.NONE,
        canRetry = true
    )

    /** Server refused the connection */
    data class ServerConnectionRefused(
        val server: String = "",
        val port: Int = 0
    ) : VpnError(
        code = "SRV_REFUSED",
        userMessage = "Server refused connection. Try a different server.",
        technicalMessage = "Connection refused to $server:$port",
        action = ErrorAction.TRY_DIFFERENT_SERVER,
        canRetry = true
    )

    /** Server could not be reached */
    data class ServerUnreachable(
        val server: String = ""
    ) : VpnError(
        code = "SRV_UNREACHABLE",
        userMessage = "Server unreachable. Try a different server.",
        technicalMessage = "Server unreachable: $server",
        action = ErrorAction.TRY_DIFFERENT_SERVER,
        canRetry = true
    )

    /** Reconnect loop: many rapid reconnections on the current server/network */
    data class ConnectionUnstable(
        val details: String = "",
        val connectCount: Int = 0
    ) : VpnError(
        code = "SRV_UNSTABLE",
        userMessage = "Connection unstable. Try a different server.",
        technicalMessage = "Reconnect loop: $connectCount rapid reconnections. $details",
        action = ErrorAction.TRY_DIFFERENT_SERVER,
        canRetry = true
    )

    // ==================== Authentication errors (AUTH_*) ====================

    /** Server rejected credentials - full re-login required */
    data class InvalidCredentials(
        val details: String = ""
    ) : VpnError(
        code = "AUTH_INVALID_CREDENTIALS",
        userMessage = "Authentication failed. Please sign out and sign in again.",
        technicalMessage = "Invalid credentials. Details: $details",
        action = ErrorAction.RELOGIN,
        canRetry = false
    )

    /** Refresh token expired or revoked - re-login required */
    data class SessionExpired(
        val details: String = ""
    ) : VpnError(
        code = "AUTH_SESSION_EXPIRED",
        userMessage = "Session ended. Please sign in again.",
        technicalMessage = "Refresh token expired or invalid. Details: $details",
        action = ErrorAction.RELOGIN,
        canRetry = false
    )

    /** Access token expired or invalid */
    data class TokenExpired(
        val details: String = ""
    ) : VpnError(
        code = "AUTH_TOKEN_EXPIRED",
        userMessage = "Session expired. Please sign in again.",
        technicalMessage = "Access token expired or invalid. Details: $details",
        action = ErrorAction.RELOGIN,
        canRetry = false
    )

    // ==================== Session errors (SESSION_*) ====================

    /**
     * Session ended because the HMAC key was rotated by another device.
     *
     * Variant by plan:
     * - not paid -> VIEW_ACCOUNT
     * - paid     -> RELOGIN
     */
    data class SessionKicked(
        val details: String = "",
        val isPaid: Boolean = false
    ) : VpnError(
        code = "SESSION_KICKED",
        userMessage = if (!isPaid) {
            "Your free plan supports only 1 device at a time.\n\n" +
                "Another device connected to your account, and this one was disconnected. " +
                "Open My account for details."
        } else {
            "Your session was updated on another device.\n\n" +
                "Sign in again on this device to continue."
        },
        technicalMessage = "Session kicked -- HMAC key rotated by force_replace from another device. " +
            "Details: $details",
        action = if (!isPaid) ErrorAction.VIEW_ACCOUNT else ErrorAction.RELOGIN,
        canRetry = false
    ) {
        /** Secondary action offered to users without a paid plan. */
        val secondaryAction: ErrorAction? = if (!isPaid) ErrorAction.RELOGIN else null
    }

    // ==================== Subscription errors (SUB_*) ====================

    /** Subscription has expired */
    data class SubscriptionExpired(
        val expiredAt: String = ""
    ) : VpnError(
        code = "SUB_EXPIRED",
        userMessage = "Subscription expired${if (expiredAt.isNotEmpty()) " ($expiredAt)" else ""}.",
        technicalMessage = "Subscription expired at: $expiredAt",
        action = ErrorAction.VIEW_ACCOUNT,
        canRetry = false
    )

    /** Monthly quota exceeded */
    data class QuotaExceeded(
        val usedGb: Float = 0f,
        val limitGb: Float = 0f
    ) : VpnError(
        code = "SUB_QUOTA_EXCEEDED",
        userMessage = "Data limit reached${if (limitGb > 0) " (${usedGb.toInt()}/${limitGb.toInt()} GB)" else ""}.",
        technicalMessage = "Quota exceeded: used=${usedGb}GB, limit=${limitGb}GB",
        action = ErrorAction.VIEW_ACCOUNT,
        canRetry = false
    )

    /** Account suspended */
    data class AccountSuspended(
        val reason: String = ""
    ) : VpnError(
        code = "ACC_SUSPENDED",
        userMessage = "Account temporarily suspended.${if (reason.isNotEmpty()) " Reason: $reason" else ""}",
        technicalMessage = "Account suspended. Reason: $reason",
        action = ErrorAction.CONTACT_SUPPORT,
        canRetry = false
    )

    /** Account banned */
    data class AccountBanned(
        val reason: String = ""
    ) : VpnError(
        code = "ACC_BANNED",
        userMessage = "Account banned.${if (reason.isNotEmpty()) " Reason: $reason" else ""}",
        technicalMessage = "Account banned. Reason: $reason",
        action = ErrorAction.CONTACT_SUPPORT,
        canRetry = false
    )

    /** VPN is active on another device; the user may switch to this one */
    data class DeviceActive(
        val activeDeviceId: String = "",
        val activeDeviceName: String = "",
        val plan: String = "free"
    ) : VpnError(
        code = "DEV_ACTIVE",
        userMessage = "VPN is active on another device" +
            "${if (activeDeviceName.isNotEmpty()) " ($activeDeviceName)" else ""}. Switch to this device?",
        technicalMessage = "Device active: id=$activeDeviceId, name=$activeDeviceName, plan=$plan",
        action = ErrorAction.SWITCH_DEVICE,
        canRetry = false
    )

    /** Too many requests; optionally carries the server-provided retry delay */
    data class RateLimited(
        val retryAfterMs: Long? = null
    ) : VpnError(
        code = "RATE_LIMITED",
        userMessage = retryAfterMs?.let {
            "Too many requests. Try again in ${RetryAfterParser.formatHumanDelay(it)}."
        } ?: "Too many requests. Try again later.",
        technicalMessage = retryAfterMs?.let { "HTTP 429 rate limit, retry_after_ms=$it" } ?: "HTTP 429 rate limit",
        action = ErrorAction.TRY_LATER,
        canRetry = true
    )

    // ==================== Discovery errors (DISC_*) ====================

    /** Discovery service failed to return servers */
    data class DiscoveryFailed(
        val reason: String = ""
    ) : VpnError(
        code = "DISC_FAILED",
        userMessage = "Failed to connect to server. Please try again later.",
        technicalMessage = "Discovery failed: $reason",
        action = ErrorAction.TRY_LATER,
        canRetry = true
    )

    /** Discovery request timed out */
    data class DiscoveryTimeout(
        val server: String = ""
    ) : VpnError(
        code = "DISC_TIMEOUT",
        userMessage = "Server not responding. Try later or select a different server.",
        technicalMessage = "Discovery timeout for server: $server",
        action = ErrorAction.TRY_DIFFERENT_SERVER,
        canRetry = true
    )

    /** Timestamp rejected by server (device time out of tolerance) */
    data class TimestampError(
        val deviceTime: Long = 0,
        val serverTime: Long = 0
    ) : VpnError(
        code = "DISC_TIMESTAMP",
        userMessage = "Check your device date and time. They should be set automatically.",
        technicalMessage = "Timestamp out of range. Device: $deviceTime, expected around: $serverTime",
        action = ErrorAction.CHECK_DEVICE_TIME,
        canRetry = false
    )

    /** HMAC signature verification failed */
    data class HmacError(
        val details: String = ""
    ) : VpnError(
        code = "DISC_HMAC",
        userMessage = "Authentication error. Please sign out and sign in again.",
        technicalMessage = "HMAC verification failed: $details",
        action = ErrorAction.RELOGIN,
        canRetry = false
    )

    /** No servers available for the allowed regions */
    data class NoServersAvailable(
        val reason: String = ""
    ) : VpnError(
        code = "DISC_NO_SERVERS",
        userMessage = "No servers available${if (reason.isNotEmpty()) ": $reason" else ". Please try again later."}",
        technicalMessage = "No servers available: $reason",
        action = ErrorAction.TRY_LATER,
        canRetry = false
    )

    /** DNS resolution of a backend host failed (e.g. NXDOMAIN) */
    data class DnsResolutionFailed(
        val hostname: String = "",
        val reason: String = ""
    ) : VpnError(
        code = "DISC_DNS_FAILED",
        userMessage = "Server temporarily unavailable. Try a different server.",
        technicalMessage = "DNS resolution failed for $hostname: $reason",
        action = ErrorAction.TRY_DIFFERENT_SERVER,
        canRetry = false
    )

    // ==================== Device limit errors (DEV_*) ====================

    /**
     * Device slot limit exceeded — all slots are in use.
     * [current] = registered slots, [limit] = max allowed.
     */
    data class DeviceLimitExceeded(
        val current: Int = 0,
        val limit: Int = 1
    ) : VpnError(
        code = "DEV_LIMIT_EXCEEDED",
        userMessage = "All device slots are in use. Previous sessions expire automatically in 1–2 minutes — try again shortly.",
        technicalMessage = "Device limit exceeded: current=$current, limit=$limit",
        action = ErrorAction.MANAGE_DEVICES,
        canRetry = true
    )

    /** This device has been blocked on the account */
    data class DeviceBlocked(
        val deviceId: String = ""
    ) : VpnError(
        code = "DEV_BLOCKED",
        userMessage = "This device has been blocked on your account. Contact support or manage devices in settings.",
        technicalMessage = "Device blocked: deviceId=$deviceId",
        action = ErrorAction.MANAGE_DEVICES,
        canRetry = false
    )

    // ==================== VPN service errors (VPN_*) ====================

    /** VPN service failed */
    data class VpnServiceError(
        val details: String = ""
    ) : VpnError(
        code = "VPN_SERVICE",
        userMessage = "VPN service error. Try restarting the app.",
        technicalMessage = "VPN service error: $details",
        action = ErrorAction.RESTART_APP,
        canRetry = true
    )

    /** Runtime orchestrator restart was rejected because TUN close/start barrier is active */
    data class TunRecoveryInProgress(
        val details: String = ""
    ) : VpnError(
        code = "VPN_TUN_RECOVERY",
        userMessage = "VPN is still recovering from a previous session. Please try again in a few seconds.",
        technicalMessage = "TUN start barrier blocked new runtime: $details",
        action = ErrorAction.RETRY,
        canRetry = true
    )

    // ==================== Credentials errors (VPN_CREDENTIALS_*) ====================

    /** Failed to fetch VPN credentials from server */
    data class CredentialsFailed(
        val details: String = ""
    ) : VpnError(
        code = "VPN_CREDENTIALS",
        userMessage = "Failed to get connection data. Please try again.",
        technicalMessage = "Failed to fetch VPN credentials: $details",
        action = ErrorAction.RETRY,
        canRetry = true
    )

    // ==================== User actions ====================

    /** User cancelled the connection */
    data object Cancelled : VpnError(
        code = "CANCELLED",
        userMessage = "Connection cancelled.",
        technicalMessage = "Connection cancelled by user",
        action = ErrorAction.NONE,
        canRetry = false
    )

    // ==================== Unknown ====================

    /** Unknown or unclassified error */
    data class Unknown(
        val originalCode: String = "",
        val originalMessage: String = "",
        val exception: Throwable? = null
    ) : VpnError(
        code = "UNKNOWN",
        userMessage = "Something went wrong. Please try again or contact support.",
        technicalMessage = "Unknown error. Code: $originalCode, Message: $originalMessage, Exception: ${exception?.javaClass?.simpleName}",
        action = ErrorAction.REPORT,
        canRetry = true
    )

    /**
     * Classification is purely order-dependent: the first matching rule wins, so moving a check
     * changes the result for messages that match several patterns.
     */
    companion object {
        /**
         * Create VpnError from a generic exception (for transport errors).
         *
         * Walks the cause chain so wrapped timeout and rate-limit exceptions are classified correctly.
         */
        fun fromException(e: Throwable): VpnError {
            // Null messages become an empty string so every substring check below can run without
            // null checks and simply falls through to Unknown.
            val msg = e.message ?: ""

            // Walk cause chain to catch wrapped timeout exceptions.
            val hasSocketTimeout = generateSequence(e as Throwable?) { it.cause }
                .any { it is SocketTimeoutException }
            // Timeout is checked over the whole cause chain before anything else, so a timeout
            // wrapped in any other exception is always reported as ConnectionTimeout.
            if (hasSocketTimeout) {
                return ConnectionTimeout()
            }

            // RateLimitedException anywhere in the cause chain: use its retryAfterMs directly.
            generateSequence(e as Throwable?) { it.cause }
                .filterIsInstance<TokenRefreshCoordinator.RateLimitedException>()
                .firstOrNull()?.let { rle ->
                    return fromApiError("rate_limited", rle.message ?: "Token refresh rate-limited",
                        429, rle.retryAfterMs)
                }

            // Check common exception types
            when (e) {
                is UnknownHostException -> return NoInternet
                is SocketTimeoutException -> return ConnectionTimeout()
            }

            // Check message patterns for common network errors
            when {
                msg.contains("network unreachable", ignoreCase = true) -> return NetworkUnreachable
                msg.contains("no route to host", ignoreCase = true) -> return NetworkUnreachable
            }

            // RateLimitedException (fallback before general substring checks)
            if (e is TokenRefreshCoordinator.RateLimitedException) {
                // Only reachable when the cause-chain walk above found nothing, which cannot
                // happen for an e that is itself a RateLimitedException; the check is effectively
                // a no-op fallback.
                return fromApiError(
                    "rate_limited",
                    e.message ?: "Token refresh rate-limited",
                    429,
                    e.retryAfterMs
                )
            }

            // Rate limiting reported only through the message text
            if (msg.contains("rate-limited", ignoreCase = true) || msg.contains("rate limited", ignoreCase = true)) {
                // No structured delay is available from message text, so RateLimited is built with
                // a null retryAfterMs and shows the generic "try again later" text.
                return fromApiError("rate_limited", msg, 429, null)
            }

            // LB-rejected errors: device limit, expired subscription and quota are told apart.
            if (msg.contains("device_limit_exceeded", ignoreCase = true) ||
                (msg.contains("LB rejected", ignoreCase = true) && msg.contains("device_limit", ignoreCase = true))) {
                // Device limit is matched either by its bare code or by an LB rejection mentioning
                // device_limit; this runs before the other LB checks so such a message never falls
                // through to DiscoveryFailed.
                return DeviceLimitExceeded()
            }
            if (msg.contains("LB rejected", ignoreCase = true) && msg.contains("subscription_expired", ignoreCase = true)) {
                return SubscriptionExpired()
            }
            if (msg.contains("LB rejected", ignoreCase = true) && msg.contains("quota_exceeded", ignoreCase = true)) {
                return QuotaExceeded()
            }
            // Catch-all for LB rejections not matched above; it must stay after the specific
            // subscription and quota checks or those would be reported as DiscoveryFailed.
            if (msg.contains("LB rejected", ignoreCase = true)) {
                return DiscoveryFailed("LB rejected: $msg")
            }

            // DNS resolution errors (NXDOMAIN or failed backend hostname lookup).
            if (msg.contains("NXDOMAIN", ignoreCase = true) ||
                (msg.contains("failed to resolve backend hostname", ignoreCase = true) && msg.contains("lookup", ignoreCase = true))
            ) {
                // Try to extract the hostname from "lookup <host>" pattern
                val hostRegex = """lookup\s+([\w.-]+)""".toRegex()
                // The hostname is empty when no "lookup <host>" fragment is present; e.g. "lookup
                // api.example.net: no such host" gives "api.example.net".
                val hostname = hostRegex.find(msg)?.groupValues?.get(1) ?: ""
                // The reason is capped at 200 characters to keep the technical message bounded.
                return DnsResolutionFailed(hostname, msg.take(200))
            }

            // Check for discovery-specific error patterns
            when {
                // Must precede the generic "discovery failed" checks, so "discovery ... timeout"
                // becomes DiscoveryTimeout rather than DiscoveryFailed.
                msg.contains("discovery", ignoreCase = true) && msg.contains("timeout", ignoreCase = true) -> {
                    return DiscoveryTimeout()
                }
                // "Initial discovery failed: ..."
                msg.contains("Initial discovery failed", ignoreCase = true) -> {
                    return DiscoveryFailed(msg)
                }
                // "LB discovery failed: ..."
                msg.contains("LB discovery failed", ignoreCase = true) -> {
                    return DiscoveryFailed(msg)
                }
                // "region=... no allowed geos" -- all regions disabled
                msg.contains("no allowed geos", ignoreCase = true) -> {
                    return NoServersAvailable("No servers in your region")
                }
                // "timestamp out of range"
                msg.contains("timestamp out of range", ignoreCase = true) -> {
                    return TimestampError()
                }
                // "HMAC" or "invalid signature"
                msg.contains("HMAC", ignoreCase = true) || msg.contains("invalid signature", ignoreCase = true) -> {
                    // Matches "HMAC" anywhere in the text, so any message mentioning HMAC leads to
                    // RELOGIN, even if it also contains auth or credential words checked later.
                    return HmacError(msg)
                }
                // "returned N servers but all have empty backend or port"
                msg.contains("empty backend or port", ignoreCase = true) -> {
                    return NoServersAvailable("No available backends")
                }
            }

            // Check for user cancellation
            if (msg.contains("context canceled", ignoreCase = true)) {
                // Only the exact phrase "context canceled" (single l) counts as user cancellation;
                // it is checked after discovery patterns so a canceled discovery with a matching
                // pattern is classified by that pattern first.
                return Cancelled
            }

            // ==================== Auth errors ====================

            // "unable to refresh expired token: ..."
            if (msg.contains("unable to refresh expired token", ignoreCase = true)) {
                // The more specific phrase is checked first; the next check on "refresh expired
                // token" also matches this text, and both produce the same SessionExpired.
                return SessionExpired("Token refresh failed. $msg")
            }

            // "refresh expired token"
            if (msg.contains("refresh expired token", ignoreCase = true)) {
                return SessionExpired("Token refresh failed. $msg")
            }

            // "unauthorized"
            if (msg.contains("unauthorized", ignoreCase = true)) {
                // Any "unauthorized" text becomes TokenExpired, and this check comes before
                // "session expired", so a message containing both is reported as TokenExpired.
                return TokenExpired(msg)
            }

            // "invalid" + "token"
            if (msg.contains("invalid", ignoreCase = true) && msg.contains("token", ignoreCase = true)) {
                // Both words must appear, in any order or position; e.g. "token is invalid" also
                // matches.
                return TokenExpired(msg)
            }

            // "session expired"
            if (msg.contains("session expired", ignoreCase = true)) {
                return SessionExpired(msg)
            }

            // "Authentication failed" + "re-login"
            if (msg.contains("Authentication failed", ignoreCase = true) &&
                msg.contains("re-login", ignoreCase = true)
            ) {
                return SessionExpired(msg)
            }

            // "invalid key"
            if (msg.contains("invalid key", ignoreCase = true)) {
                // Must come before the broad "credentials" check so key errors lead to RELOGIN
                // instead of the retryable CredentialsFailed.
                return InvalidCredentials(msg)
            }

            // ==================== Credentials errors ====================

            // "credentials" patterns
            if (msg.contains("credentials", ignoreCase = true)) {
                // Broad match: any message mentioning credentials that reached this point is
                // treated as retryable.
                return CredentialsFailed(msg)
            }

            // ==================== Connection errors ====================

            // "connection refused" at TCP level — server port not listening
            if (msg.contains("connection refused", ignoreCase = true)) {
                // Server and port are not parsed from the message, so the technical message reads
                // "Connection refused to :0".
                return ServerConnectionRefused()
            }

            // "Connection timed out" / "Connection timeout after Ns"
            if (msg.contains("Connection timed out", ignoreCase = true) ||
                msg.contains("Connection timeout after", ignoreCase = true)
            ) {
                // Takes the first run of digits directly followed by "s"; e.g. "Connection timeout
                // after 15s" gives 15. With no such number, 30 is used.
                val seconds = Regex("""(\d+)s""").find(msg)?.groupValues?.get(1)?.toIntOrNull() ?: 30
                return ConnectionTimeout(seconds)
            }

            // TUN runtime is still recovering from the previous close/start cycle.
            if (msg.contains("TUN start barrier blocked connect", ignoreCase = true)) {
                // The message is capped at 300 characters for the technical message.
                return TunRecoveryInProgress(msg.take(300))
            }

            // Final fallback; the exception is kept so its simple class name appears in the
            // technical message.
            return Unknown(originalMessage = msg, exception = e)
        }

        /** Create VpnError from API error code */
        fun fromApiError(code: String, message: String, httpCode: Int = 0, retryAfterMs: Long? = null): VpnError {
            // Known API codes take priority over the HTTP status; the status is consulted only for
            // codes not listed here.
            return when (code) {
                "invalid_access_token" -> TokenExpired("Invalid access token")
                "invalid_refresh_token" -> SessionExpired("Invalid refresh token")
                "token_revoked" -> SessionExpired("Token revoked")
                "device_limit_exceeded" -> DeviceLimitExceeded()
                "subscription_expired" -> SubscriptionExpired()
                "quota_exceeded" -> QuotaExceeded()
                "user_suspended" -> AccountSuspended()
                "user_banned" -> AccountBanned()
                "device_active" -> DeviceActive()
                "invalid_telegram_auth" -> InvalidCredentials("Telegram auth invalid")
                "telegram_auth_expired" -> InvalidCredentials("Telegram auth expired")
                "service_unavailable" -> DiscoveryFailed("Service temporarily unavailable")
                "internal_error" -> Unknown(code, "Internal server error")

                // Validation errors
                "validation_error" -> Unknown(code, message)
                "invalid_request" -> Unknown(code, message)
                "device_blocked" -> DeviceBlocked()

                else -> when (httpCode) {
                    // Unlisted codes with 401 lead to RELOGIN via TokenExpired, with the server
                    // message as details.
                    401 -> TokenExpired(message)
                    // Every unlisted 403 is reported as a suspended account, with the server
                    // message shown as the reason.
                    403 -> AccountSuspended(message)
                    // retryAfterMs is used only on this 429 path; all other branches ignore it.
                    429 -> RateLimited(retryAfterMs)
                    in 500..599 -> DiscoveryFailed("Server error ($httpCode)")
                    else -> Unknown(code, message)
                }
            }
        }
    }
}

/** Dropouts that may recover without user action. */
internal val VpnError.isDropoutRecoverable: Boolean
    get() = this is VpnError.SystemAborted ||
        this is VpnError.NetworkBlocked

/** Label classifying the kind of dropout behind this error. */
internal fun VpnError.dropoutFailureClass(): String =
    when (this) {
        is VpnError.SystemAborted -> "DROPOUT_SYSTEM_ABORT"
        is VpnError.NetworkBlocked -> "DROPOUT_NET_BLOCKED"
        is VpnError.ConnectionTimeout, is VpnError.DiscoveryTimeout -> "DROPOUT_TIMEOUT"
        is VpnError.ServerUnreachable -> "DROPOUT_SRV_UNREACHABLE"
        else -> "OTHER"
    }
