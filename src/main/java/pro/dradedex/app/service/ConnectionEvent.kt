package pro.dradedex.app.service

import pro.dradedex.app.domain.model.Server

/** Connection state events exposed to the UI. */
sealed class ConnectionEvent {
    data class Connecting(val server: Server) : ConnectionEvent()
    data object Connected : ConnectionEvent()
    data object Disconnecting : ConnectionEvent()
    data object Disconnected : ConnectionEvent()
    data class Error(val message: String) : ConnectionEvent()
    /** Alert with a type code and message. */
    data class Alert(val type: Int, val message: String) : ConnectionEvent()
}
