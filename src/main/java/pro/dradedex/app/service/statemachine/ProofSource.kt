package pro.dradedex.app.service.statemachine

/**
 * Origin of a Layer-B proof stamp.
 *
 * - [URLTEST]  — based on sing-box urlTest feedback.
 */
enum class ProofSource {
    /**
     * The only source so far; fromStampLabel returns null for every label not starting with
     * "urltest".
     */
    URLTEST,
    ;

    companion object {
        /** Parse a stamp label back into a [ProofSource], or null when it is not recognized. */
        fun fromStampLabel(label: String): ProofSource? = when {
            // A prefix match, so any label beginning with "urltest" followed by a suffix still
            // maps to URLTEST; the match is case-sensitive.
            label.startsWith("urltest") -> URLTEST
            else -> null
        }
    }
}
