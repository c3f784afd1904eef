package pro.dradedex.app.e2e

/**
 * Fixed test tags for the E2E diagnostics overlay's fields.
 */
object E2eIdentifiers {
    /** Mirror of [io.nekohasekai.sfa.database.Settings.vpnIntendedOn]: `"1"` when the
     *  desired tunnel state is "on", `"0"` otherwise. */
    const val VPN_INTENDED_ON = "e2e_vpn_intended_on"

    /** Mirror of the app's transport state
     *  ([pro.dradedex.app.ui.home.TrustedConnectionState]) folded to a label string. */
    const val TRANSPORT_STATE = "e2e_transport_state"

    /**
     * Mirror of the session uptime tracker's current value, in seconds.
     */
    const val SESSION_UPTIME = "e2e_session_uptime"
}
