/*
 * On a Connected event, asks TileService to request adding the quick settings tile, and records
 * qsTilePrompted first so the request is made only once.
 */
package pro.dradedex.app.ui.main

import io.nekohasekai.sfa.bg.TileService
import io.nekohasekai.sfa.database.Settings
import pro.dradedex.app.service.ConnectionEvent

internal class MainActivityObserveFirstConnectionForTilePrompt(
    private val activity: MainActivity,
) {
    suspend fun invoke(event: ConnectionEvent) {
        if (event is ConnectionEvent.Connected && !Settings.qsTilePrompted) {
            Settings.qsTilePrompted = true
            TileService.requestAddTile(activity)
        }
    }
}
