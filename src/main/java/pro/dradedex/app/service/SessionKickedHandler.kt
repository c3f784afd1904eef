/*
 * Ends the session by stopping the service with a SessionKicked error whose message is cut to 200
 * characters.
 */
package pro.dradedex.app.service

import pro.dradedex.app.domain.model.VpnError

internal suspend fun VpnConnectionManager.handleSessionKicked(
    msg: String,
    isPaid: Boolean,
) {
    val vpnError = VpnError.SessionKicked(msg.take(200), isPaid)
    stopServiceAndNotify(vpnError, "SESSION_KICKED")
}
