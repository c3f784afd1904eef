package pro.dradedex.app.service

import pro.dradedex.app.domain.model.VpnError

/**
 * Error taxonomy for the VPN lifecycle: which errors clear the connect intent,
 * which connect failures only pause, and which require a fresh login.
 */
object VpnLifecycleContract {

    /**
     * Account, credential, subscription and device errors that withdraw the
     * user's connect intent.
     */
    fun isIntentClearingError(vpnError: VpnError): Boolean =
        when (vpnError) {
            is VpnError.TokenExpired,
            is VpnError.SessionExpired,
            is VpnError.InvalidCredentials,
            is VpnError.SessionKicked,
            is VpnError.DeviceLimitExceeded,
            is VpnError.DeviceBlocked,
            is VpnError.SubscriptionExpired,
            is VpnError.QuotaExceeded,
            is VpnError.AccountSuspended,
            is VpnError.AccountBanned,
            -> true
            else -> false
        }

    /**
     * Network, discovery and server errors on connect that should pause
     * reconnecting instead of ending in a hard error.
     */
    fun shouldPauseForTransientConnectFailure(vpnError: VpnError): Boolean =
        when (vpnError) {
            is VpnError.NoInternet,
            is VpnError.NetworkUnreachable,
            is VpnError.ConnectionTimeout,
            is VpnError.DiscoveryTimeout,
            is VpnError.DiscoveryFailed,
            is VpnError.DnsResolutionFailed,
            is VpnError.NetworkBlocked,
            is VpnError.ServerUnreachable,
            is VpnError.ServerConnectionRefused,
            is VpnError.RateLimited,
            is VpnError.ConnectionUnstable,
            is VpnError.NoServersAvailable,
            is VpnError.TimestampError,
            is VpnError.HmacError,
            -> true
            else -> false
        }

    /**
     * Whether a connect failure requires the user to log in again. Connectivity
     * errors never do, session/credential errors always do; anything else is
     * decided by the error and cause messages asking for a re-login.
     */
    fun requiresReloginOnConnectFailure(
        vpnError: VpnError,
        cause: Throwable? = null,
    ): Boolean =
        when (vpnError) {
            is VpnError.NoInternet,
            is VpnError.NetworkUnreachable,
            is VpnError.ConnectionTimeout,
            -> false
            is VpnError.SessionExpired,
            is VpnError.TokenExpired,
            is VpnError.InvalidCredentials,
            -> true
            else -> {
                // Every message the error and its cause expose is gathered; null ones are dropped,
                // so an error with no text at all never asks for a re-login.
                val messages = listOfNotNull(
                    vpnError.userMessage,
                    vpnError.technicalMessage,
                    cause?.message,
                    (vpnError as? VpnError.DiscoveryFailed)?.technicalMessage,
                    (vpnError as? VpnError.Unknown)?.originalMessage,
                )
                // The match is a case-insensitive substring, so "Please RE-LOGIN" or "sign in
                // again to continue" both count; wording that says neither phrase falls through as
                // false.
                messages.any { candidate ->
                    candidate.contains("re-login", ignoreCase = true) ||
                        candidate.contains("sign in again", ignoreCase = true)
                }
            }
        }
}
