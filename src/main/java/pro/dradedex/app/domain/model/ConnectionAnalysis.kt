package pro.dradedex.app.domain.model

/**
 * Human-readable "what went wrong, what to do next" card.
 */
data class ConnectionAnalysis(
    val hasProblem: Boolean,
    val failedStep: String,
    val title: String,
    val userExplanation: String,
    val possibleCauses: List<String>,
    val suggestions: List<String>,
    /** Compact technical summary. */
    val technicalDetail: String
)
