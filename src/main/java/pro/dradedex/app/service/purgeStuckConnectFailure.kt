/*
 * Runs the fast kernel-residual purge with the reason prefixed, so "x" becomes
 * "connecting_stuck/post/x".
 */
package pro.dradedex.app.service

internal suspend fun VpnConnectionManager.purgeStuckConnectFailure(
    reason: String,
    wedgedGen: Long,
): PurgeCoordinator.PurgeResult = purgeConnectFailureKernelResidualFast("connecting_stuck/post/$reason", wedgedGen)
