/*
 * Runs the default network teardown cleanup and suspends until it returns, adding no other steps.
 */
package pro.dradedex.app.service

internal suspend fun VpnConnectionManager.connectGateProbeExhaustedTeardown() {
    defaultTeardownNetworkCleanup()
}
