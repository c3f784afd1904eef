/*
 * Models three overlay states as a closed set, so a when over them can be exhaustive; each stamps
 * its start time at construction.
 */
package pro.dradedex.app.domain.model

/**
 * Connectivity overlay states shown over the main UI.
 */
sealed class ConnectionOverlay {
    /**
     * Attempt counting starts at 1 and phase defaults to ACTIVE.
     */
    data class Reconnecting(
        val reason: String = "Reconnecting...",
        val attempt: Int = 1,
        val phase: ReconnectPhase = ReconnectPhase.ACTIVE,
        val since: Long = System.currentTimeMillis()
    ) : ConnectionOverlay()

    data class NoNetwork(val since: Long = System.currentTimeMillis()) : ConnectionOverlay()

    data class ServerUnreachable(
        val message: String = "Server unreachable on this network",
        val since: Long = System.currentTimeMillis()
    ) : ConnectionOverlay()
}
