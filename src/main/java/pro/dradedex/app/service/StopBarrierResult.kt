/*
 * Pairs whether a stop succeeded with a tun ownership snapshot.
 */
package pro.dradedex.app.service

data class StopBarrierResult(
    val stopped: Boolean,
    val snapshot: TunOwnershipSnapshot,
)
