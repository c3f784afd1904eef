package pro.dradedex.app.service

/** Best-effort credential wipe after disconnect; failures are ignored. */
internal suspend fun VpnConnectionManager.clearReconnectCredentials() {
    try {
        // Any Exception is swallowed so disconnect cleanup continues.
        credentialManager.clearCredentials()
    } catch (_: Exception) {}
}
