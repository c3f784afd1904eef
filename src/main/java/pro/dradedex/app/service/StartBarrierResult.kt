package pro.dradedex.app.service

/**
 * [forcedFailOpen] may be true independently of [allowed].
 */
data class StartBarrierResult(
    val allowed: Boolean,
    val forcedFailOpen: Boolean,
    val snapshot: TunOwnershipSnapshot,
)
