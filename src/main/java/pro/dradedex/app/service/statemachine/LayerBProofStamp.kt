package pro.dradedex.app.service.statemachine

/**
 * Last Layer B proof: wall-clock and elapsed-realtime timestamps plus the
 * label of the source that produced it. A zero [lastProofAtMs] means no proof.
 */
data class LayerBProofStamp(
    val lastProofAtMs: Long      = 0L,
    val lastProofAtElapsedRealtimeMs: Long = 0L,
    val source: String           = "none",
) {
    /**
     * Presence is judged by the wall-clock field alone; a stamp with a nonzero elapsed-realtime
     * value but a zero wall-clock value still counts as absent.
     */
    val isPresent: Boolean get() = lastProofAtMs > 0L
}
