package pro.dradedex.app.service

/**
 * Decides whether a URL-test result is recent enough to count as proof for a given attempt.
 */
object UrlTestLayerBFreshnessPolicy {

    fun isFreshEnough(urlTestTimeSec: Long, proofClearWallMs: Long): Boolean {
        // A non-positive proof time means no clear point exists, so any result counts as fresh.
        if (proofClearWallMs <= 0L) return true
        if (urlTestTimeSec <= 0L) return false
        // The comparison is in whole seconds, so a result within the same second counts; e.g.
        // 1_700_000_000_999 ms gives 1_700_000_000 s.
        val proofEpochSec = proofClearWallMs / 1000L
        return urlTestTimeSec >= proofEpochSec
    }
}
