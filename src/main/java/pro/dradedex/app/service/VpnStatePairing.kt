package pro.dradedex.app.service

import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.ui.home.TrustedConnectionState

/**
 * Pairs the raw [VpnState] with the parallel [TrustedConnectionState].
 */
private suspend fun pairStates(s: VpnState, ts: TrustedConnectionState): Pair<VpnState, TrustedConnectionState> =
    s to ts
