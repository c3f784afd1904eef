package pro.dradedex.app.service.statemachine

/**
 * Sub-step of a server switch or reconnect: tearing down the old tunnel or
 * connecting the new one.
 */
enum class ServerSwitchStep { TEARING_DOWN, CONNECTING }
