package pro.dradedex.app.service

/**
 * Refreshes the auth token through [authRepository].
 */
internal suspend fun VpnConnectionManager.refreshResult(): Result<Unit> {
    // The Result is returned as is; failures are not logged or retried here.
    return authRepository.refreshToken()
}
