package pro.dradedex.app.data.auth

import pro.dradedex.app.data.api.models.AuthResponse
import pro.dradedex.app.data.api.models.toDomain
import pro.dradedex.app.data.local.SecureStorage
import pro.dradedex.app.service.LibboxAuthServiceProvider

/**
 * Stores what an auth response carries (login or refresh): tokens, expiry, discovery key pair,
 * client config and user, then hands the new credentials to a running AuthService.
 * Blank or missing optional values leave the stored ones in place.
 */
object TokenPersistence {

    fun save(
        response: AuthResponse,
        secureStorage: SecureStorage,
        authServiceProvider: LibboxAuthServiceProvider,
    ) {
        // Unlike the optional values below, the access token is saved every time, with no blank
        // check.
        secureStorage.saveAccessToken(response.accessToken)
        response.refreshToken?.takeIf { it.isNotBlank() }?.let { secureStorage.saveRefreshToken(it) }
        // expiresIn is in seconds and becomes an absolute time in ms; for example, 3600 gives now
        // plus 3,600,000.
        secureStorage.saveTokenExpiresAt(System.currentTimeMillis() + response.expiresIn * 1000L)
        response.discoveryKey?.takeIf { it.isNotBlank() }?.let { secureStorage.saveDiscoveryKey(it) }
        response.discoveryKeyId?.takeIf { it.isNotBlank() }?.let { secureStorage.saveDiscoveryKeyId(it) }
        response.clientConfig?.let { secureStorage.saveClientConfig(it) }
        secureStorage.saveUser(response.user.toDomain())
        // Called after every write, so anything it reads from storage already holds the new
        // values.
        authServiceProvider.refreshCredentials()
    }
}
