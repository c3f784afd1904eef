package pro.dradedex.app.domain.model

/**
 * Reason taxonomy for intentional auto-connect pauses.
 *
 * A paused [VpnState.Reconnecting] carries a human-readable [VpnState.Reconnecting.reason];
 * this enum is the typed classification of that pause.
 */
enum class VpnPauseReason {
    NONE,
    NO_NETWORK,
    /** Short pause after a transient connect failure. */
    TRANSIENT_CONNECT,
    /** NET_BLOCKED cooldown pause. */
    NET_BLOCKED,
    /** Stuck libbox / silence purge before reconnect. */
    STICKY_PURGE,
    /** Carrier path change (LTE / cellular / handover). */
    PROVIDER_PATH,
    /** Pause without a classified reason. */
    UNKNOWN;

    /** Short pill copy for paused auto-connect UI. */
    fun pausedUiReason(): String = when (this) {
        // NONE still has pill copy because every paused state has to render some text, even
        // without a typed reason.
        NONE -> "Reconnecting..."
        NO_NETWORK -> "Waiting for network..."
        TRANSIENT_CONNECT -> "Connection interrupted — retrying…"
        NET_BLOCKED -> "Network blocked — waiting to retry…"
        STICKY_PURGE -> "Restarting connection…"
        PROVIDER_PATH -> "Mobile network unstable — waiting…"
        UNKNOWN -> "Trying alternate route..."
    }

    /**
     * True when the network is available and the pause has a reason other than
     * [NONE] or [NO_NETWORK].
     */
    fun isStaleRearmEligible(noNetwork: Boolean): Boolean =
        !noNetwork && this != NO_NETWORK && this != NONE

    /**
     * Both factories return NO_NETWORK whenever noNetwork is true, so isStaleRearmEligible is
     * false for their output in that case.
     */
    companion object {
        /** Maps a connect failure to a pause reason; missing network wins over the error type. */
        fun fromConnectFailure(vpnError: VpnError, noNetwork: Boolean): VpnPauseReason =
            when {
                // A missing network is checked before the error type, so any error seen while
                // offline maps to NO_NETWORK.
                noNetwork -> NO_NETWORK
                vpnError is VpnError.NoInternet ||
                    vpnError is VpnError.NetworkUnreachable -> NO_NETWORK
                vpnError is VpnError.NetworkBlocked ||
                    vpnError is VpnError.ServerUnreachable -> NET_BLOCKED
                vpnError is VpnError.ConnectionTimeout ||
                    vpnError is VpnError.DiscoveryTimeout ||
                    vpnError is VpnError.DiscoveryFailed ||
                    vpnError is VpnError.DnsResolutionFailed ||
                    vpnError is VpnError.ConnectionUnstable ||
                    vpnError is VpnError.NoServersAvailable ||
                    vpnError is VpnError.TimestampError ||
                    vpnError is VpnError.HmacError ||
                    vpnError is VpnError.RateLimited ||
                    vpnError is VpnError.ServerConnectionRefused -> TRANSIENT_CONNECT
                else -> UNKNOWN
            }

        /**
         * Classifies a paused publish from its reason tag (case-insensitive substring match).
         */
        fun fromPausedPublish(noNetwork: Boolean, reasonTag: String): VpnPauseReason =
            when {
                noNetwork -> NO_NETWORK
                // Tags are matched in this order, so a tag holding both "sticky" and "lte" becomes
                // STICKY_PURGE. Matching is by substring, so "lte" also hits any tag that merely
                // contains those letters.
                reasonTag.contains("libbox_stuck", ignoreCase = true) ||
                    reasonTag.contains("sticky", ignoreCase = true) ||
                    reasonTag.contains("silence", ignoreCase = true) -> STICKY_PURGE
                // With ignoreCase set, the second check matches exactly what the first does.
                reasonTag.contains("NET_BLOCKED", ignoreCase = true) ||
                    reasonTag.contains("net_blocked", ignoreCase = true) -> NET_BLOCKED
                reasonTag.contains("cellular", ignoreCase = true) ||
                    reasonTag.contains("lte", ignoreCase = true) ||
                    reasonTag.contains("handover", ignoreCase = true) -> PROVIDER_PATH
                // Service-destroyed and unexpected-stop tags are treated as transient, so they get
                // the same short pause as a failed connect.
                reasonTag.contains("connect_onFailure", ignoreCase = true) ||
                    reasonTag.contains("NET_TIMEOUT", ignoreCase = true) ||
                    reasonTag.contains("vpn_service_destroyed", ignoreCase = true) ||
                    reasonTag.contains("unexpected_service_stop", ignoreCase = true) -> TRANSIENT_CONNECT
                else -> UNKNOWN
            }
    }
}
