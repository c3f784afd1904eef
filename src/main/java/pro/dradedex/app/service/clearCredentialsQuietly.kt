/*
 * Clears credentials through the credential manager and discards any thrown Exception without
 * logging it.
 */
package pro.dradedex.app.service

internal fun VpnConnectionManager.clearCredentialsQuietly() {
    try {
        credentialManager.clearCredentials()
    } catch (e: Exception) {
    }
}
