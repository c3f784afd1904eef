/*
 * Builds a quiescence-heal id from the reason and runs the manager's bounded orphan purge with the
 * quiescence heal step.
 */
package pro.dradedex.app.service

private class KernelQuiescenceHealCoroutine(
    private val manager: VpnConnectionManager,
    private val reason: String,
) {
    suspend fun run(): PurgeCoordinator.PurgeResult {
        val qid = "quiescence_heal/$reason"
        return manager.purgeCoordinator.purgeOrphanOemBounded(qid, quiescenceHealStep(manager))
    }
}
