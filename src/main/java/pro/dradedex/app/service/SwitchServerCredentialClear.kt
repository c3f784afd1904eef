package pro.dradedex.app.service

/** Best-effort credential wipe during a server switch; failures are ignored. */
internal suspend fun VpnConnectionManager.clearSwitchServerCredentials() {
    try {
        // Any Exception is swallowed so the switch continues even if clearing fails.
        credentialManager.clearCredentials()
    } catch (_: Exception) {}
}
