package pro.dradedex.app.domain.model

/**
 * Human-readable "what went wrong, what to do next" card.
 */
data class ConnectionAnalysis(
    val problemFound: Boolean,
    val stage: String,
    val title: String,
    val explanation: String,
    val possibleCauses: List<String>,
    val recommendations: List<String>,
    /** Compact technical summary. */
    val technicalSummary: String
)
