/*
 * Proof is cleared right away only when it is not fresh.
 */
package pro.dradedex.app.service

object HandoverProofClearPolicy {

    fun shouldClearProofImmediately(proofFresh: Boolean): Boolean = !proofFresh
}
