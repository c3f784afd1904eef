/*
 * Produces the protection state the home screen shows from a VpnState, a preparing flag and proof
 * timestamps. The preparing flag and errors are decided here first, and the remaining cases take
 * the label that TrustedConnectionStateProjection returns.
 */
package pro.dradedex.app.ui.home

import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.service.TrustedConnectionStateProjection

/** Maps the raw VPN state and the last data-plane proof to the [TrustedConnectionState] shown. */
object TrustedConnectionProofPolicy {

    fun mapTrustedConnectionState(
        current: VpnState,
        isPreparing: Boolean,
        proofAtMs: Long,
        nowMs: Long,
    ): TrustedConnectionState {
        // While preparing, a Disconnected or Error state reads as Connecting. An Error outside
        // preparation keeps its message.
        if (isPreparing && (current is VpnState.Disconnected || current is VpnState.Error)) {
            return TrustedConnectionState.Connecting
        }
        if (current is VpnState.Error) return TrustedConnectionState.Error(current.message)
        // Any label other than the five matched strings falls back to Disconnected. Restoring and
        // Blocked are never returned here.
        return when (TrustedConnectionStateProjection.labelFor(current, proofAtMs, nowMs)) {
            "Protected" -> TrustedConnectionState.Protected
            "Connecting" -> TrustedConnectionState.Connecting
            "Switching" -> TrustedConnectionState.Switching
            "PausedNoNet" -> TrustedConnectionState.PausedNoNet
            "Reconnecting" -> TrustedConnectionState.Reconnecting
            else -> TrustedConnectionState.Disconnected
        }
    }
}
