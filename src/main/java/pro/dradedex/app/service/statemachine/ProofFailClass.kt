package pro.dradedex.app.service.statemachine

/**
 * Failure class of a Layer B proof.
 */
enum class ProofFailClass {
    /**
     * Values are distinct categories with no ordering; OTHER takes anything not matched by the
     * specific classes.
     */
    URLTEST_STALE,
    URLTEST_SUPPRESSED_BIND,
    PROBE_FAILED,
    OTHER,
}
