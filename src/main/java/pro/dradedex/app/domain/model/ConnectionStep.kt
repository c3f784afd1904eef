/*
 * Ordered connection steps, each pairing a status label with a progress fraction that rises to 1.0
 * at CONNECTED.
 */
package pro.dradedex.app.domain.model

/**
 * Connection step for progress tracking
 */
enum class ConnectionStep(val displayName: String, val progress: Float) {
    INITIALIZING("Initializing...", 0.1f),
    FETCHING_CREDENTIALS("Fetching credentials...", 0.25f),
    CREATING_PROFILE("Creating profile...", 0.5f),
    STARTING_VPN("Starting VPN service...", 0.75f),
    ESTABLISHING_TUNNEL("Establishing tunnel...", 0.9f),
    CONNECTED("Connected!", 1.0f),
}
