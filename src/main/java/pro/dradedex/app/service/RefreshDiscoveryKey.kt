package pro.dradedex.app.service

/**
 * Refreshes the auth token through the auth repository.
 */
private suspend fun VpnConnectionManager.refreshDiscoveryKey(): Result<Unit> = authRepository.refreshToken()
