/*
 * Suspends on the bind completable, returning at once when null.
 */
package pro.dradedex.app.service

internal suspend fun VpnConnectionManager.awaitBindCompletable() {
    bindCompletable?.await()
}
