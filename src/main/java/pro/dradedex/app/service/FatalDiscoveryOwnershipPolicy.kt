/*
 * Treats recovery as owned when any of the three pending-recovery flags is set.
 */
package pro.dradedex.app.service

object FatalDiscoveryOwnershipPolicy {
    fun recoveryOwned(
        awaitingRecovery: Boolean,
        awaitingAutoReconnect: Boolean,
        serviceDestroyedRecoveryArmed: Boolean,
    ): Boolean = awaitingRecovery || awaitingAutoReconnect || serviceDestroyedRecoveryArmed

    /**
     * Returns its argument unchanged, so ignoring follows exactly from recoveryOwned's result.
     */
    fun shouldIgnoreBecauseRecoveryOwned(recoveryOwned: Boolean): Boolean = recoveryOwned
}
