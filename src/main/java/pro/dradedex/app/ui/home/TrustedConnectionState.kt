package pro.dradedex.app.ui.home

/**
 * What the home screen may claim about protection. Unlike the raw VpnState it only says
 * Protected while a fresh data-plane proof backs the connection.
 */
sealed class TrustedConnectionState {
    data object Disconnected : TrustedConnectionState()
    /** A session is being brought back after the app or the service restarted. */
    data object Restoring : TrustedConnectionState()
    data object Connecting : TrustedConnectionState()
    /**
     * The proof policy yields this only for the projection's "Protected" label, never from the raw
     * state alone.
     */
    data object Protected : TrustedConnectionState()
    data object Switching : TrustedConnectionState()
    data object Reconnecting : TrustedConnectionState()
    data object PausedNoNet : TrustedConnectionState()
    /**
     * reason defaults to null. The proof policy passes the VpnState error's message.
     */
    data class Error(val reason: String? = null) : TrustedConnectionState()
    /** Traffic is blocked; [detail] tells the user what to do. */
    data class Blocked(val detail: String, val openVpnSettings: Boolean = false) : TrustedConnectionState()
}
