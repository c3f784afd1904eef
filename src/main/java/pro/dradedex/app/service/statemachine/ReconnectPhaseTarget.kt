package pro.dradedex.app.service.statemachine

/**
 * The reconnect phase that drove promotion into
 * [InternalConnectionState.ActiveReconnect].
 */
enum class ReconnectPhaseTarget { UNSTABLE, UNREACHABLE }
