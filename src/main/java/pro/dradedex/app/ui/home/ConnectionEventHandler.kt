/*
 * Receives a connection event and tests it for Connected and Error, acting on neither.
 */
package pro.dradedex.app.ui.home

import pro.dradedex.app.service.ConnectionEvent

internal class ConnectionEventHandler {
    suspend fun handle(event: ConnectionEvent) {
        if (event is ConnectionEvent.Connected) {
        }
        val isError = event is ConnectionEvent.Error
    }
}
