package io.nekohasekai.sfa.bg

import android.service.quicksettings.Tile
import pro.dradedex.app.domain.model.VpnState

/**
 * What the Quick Settings tile shows for a VPN state. The user's intent decides between on and off
 * while no session runs: a VPN the user wants on, but that is not connected yet, shows as on.
 */
object TileVpnStatePresentation {
    class Projection(val tileState: Int, val subtitle: String)

    /**
     * No else branch, so a new VpnState subtype must be listed here. A Connected server with a
     * blank name shows "Connected".
     */
    fun project(state: VpnState, intendedOn: Boolean): Projection = when (state) {
        is VpnState.Connected -> Projection(Tile.STATE_ACTIVE, state.server?.name?.takeIf { it.isNotBlank() } ?: "Connected")
        is VpnState.Connecting -> Projection(Tile.STATE_ACTIVE, "Connecting…")
        is VpnState.Reconnecting -> Projection(Tile.STATE_ACTIVE, if (state.isPaused) "Paused" else "Reconnecting…")
        is VpnState.Disconnecting -> Projection(Tile.STATE_INACTIVE, "Disconnecting…")
        is VpnState.Disconnected ->
            if (intendedOn) Projection(Tile.STATE_ACTIVE, "Reconnecting…") else Projection(Tile.STATE_INACTIVE, "Tap to connect")
        is VpnState.Error -> Projection(Tile.STATE_INACTIVE, state.message)
    }
}
