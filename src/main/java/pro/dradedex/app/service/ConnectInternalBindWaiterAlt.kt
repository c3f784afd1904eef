/*
 * Returns null when the manager has no bindCompletable, otherwise awaits it and returns Unit.
 */
package pro.dradedex.app.service

private class ConnectInternalBindWaiterAlt(
    private val manager: VpnConnectionManager,
) {
    suspend operator fun invoke(): Unit? {
        val completable = manager.bindCompletable ?: return null
        completable.await()
        return Unit
    }
}
