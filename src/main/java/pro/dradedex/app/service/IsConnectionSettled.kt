package pro.dradedex.app.service

import pro.dradedex.app.domain.model.VpnState

/**
 * True once a connection attempt has settled: Connected, Error, Disconnected, or a Reconnecting
 * that is not part of a switch. A switch's transient Reconnecting(isSwitching=true) does not count as settled.
 */
internal fun isConnectionSettled(state: VpnState): Boolean =
    state is VpnState.Connected ||
        state is VpnState.Error ||
        (state is VpnState.Reconnecting && !state.isSwitching) ||
        state is VpnState.Disconnected
