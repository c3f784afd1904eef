package pro.dradedex.app.service

/** The engine log handler under the name the SNI resolver uses for it. */
internal typealias LogMessageHandler = VpnConnectionManagerLogMessageHandler
