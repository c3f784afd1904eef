/*
 * A teardown cleanup step that runs only the default network cleanup.
 */
package pro.dradedex.app.service

internal suspend fun VpnConnectionManager.defaultTeardownCleanupStep() {
    defaultTeardownNetworkCleanup()
}
