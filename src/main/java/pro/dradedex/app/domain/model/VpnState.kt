package pro.dradedex.app.domain.model

/**
 * VPN connection state
 */
sealed class VpnState {
    data object Disconnected : VpnState()
    data class Connecting(val progress: ConnectionProgress = ConnectionProgress()) : VpnState()
    data class Connected(
        val connectedAt: Long = System.currentTimeMillis(),
        val server: Server? = null
    ) : VpnState()
    data object Disconnecting : VpnState()

    /**
     * Reconnect in progress, or an intentional auto-reconnect pause when [isPaused] is set.
     */
    data class Reconnecting(
        val server: Server? = null,
        val since: Long = System.currentTimeMillis(),
        val attempt: Int = 1,
        val reason: String = "Network unavailable",
        val isPaused: Boolean = false,
        /** Carried from Connected for session UI after pause (duration pill). */
        val connectedAt: Long = 0L,
        val noNetwork: Boolean = false,
        /** Fast last-resort server switch in progress. */
        val isSwitching: Boolean = false,
        /** Typed reason when [isPaused]. */
        val pauseReason: VpnPauseReason = VpnPauseReason.NONE
    ) : VpnState()

    /**
     * When error is given, message and canRetry default to its userMessage and canRetry. Without
     * it they fall back to "Unknown error" and true.
     */
    data class Error(
        val error: VpnError? = null,
        val message: String = error?.userMessage ?: "Unknown error",
        val server: Server? = null,
        val canRetry: Boolean = error?.canRetry ?: true
    ) : VpnState() {
        /** Constructor without a typed error */
        constructor(message: String, server: Server? = null, canRetry: Boolean = true) : this(
            error = null,
            message = message,
            server = server,
            canRetry = canRetry
        )
        
        val errorCode: String? get() = error?.code
        /**
         * An untyped error defaults to RETRY, which matches canRetry defaulting to true.
         */
        val errorAction: ErrorAction get() = error?.action ?: ErrorAction.RETRY
        
        /**
         * Get technical details for expanded view
         */
        fun getTechnicalDetails(): String? = error?.technicalMessage
    }
    
    val isConnected: Boolean get() = this is Connected
    val isConnecting: Boolean get() = this is Connecting
    val isDisconnecting: Boolean get() = this is Disconnecting
    val isReconnecting: Boolean get() = this is Reconnecting
    val isError: Boolean get() = this is Error

    // Safe accessor for server across all states.
    // Always null for Disconnected / Disconnecting.
    val currentServer: Server?
        get() = when (this) {
            is Connecting -> progress.server
            is Connected -> server
            is Reconnecting -> server
            is Error -> server
            is Disconnected, is Disconnecting -> null
        }
}
