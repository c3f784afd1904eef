package pro.dradedex.app.service

import android.util.Log
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pro.dradedex.app.data.api.models.VpnConfigResponse
import pro.dradedex.app.data.api.models.VpnCredentials
import pro.dradedex.app.data.local.DeviceIdentity
import pro.dradedex.app.data.local.SecureStorage
import pro.dradedex.app.domain.repository.AuthRepository
import pro.dradedex.app.util.SentryReporter

/**
 * VPN Credential Manager
 *
 * Manages VPN credentials lifecycle:
 * - Generates credentials from the stored access token and user info
 * - Auto-refreshes before expiry
 * - Keeps credentials in memory
 */
@Singleton
class VpnCredentialManager @Inject constructor(
    private val secureStorage: SecureStorage,
    private val deviceIdentity: DeviceIdentity,
    private val authRepository: AuthRepository,
    @Named("io") private val ioDispatcher: CoroutineDispatcher
) {
    companion object {
        private const val TAG = "DradeDex.CredMgr"
        // Refresh credentials 5 minutes before expiry
        private const val REFRESH_BUFFER_MS = 5 * 60 * 1000L
        // Default credential lifetime: 1 hour
        private const val CREDENTIAL_TTL_MS = 60 * 60 * 1000L
    }

    // Scope for credential refresh coroutines.
    // CoroutineExceptionHandler prevents crashes if fetchCredentials() has an unexpected
    // uncaught exception inside the refresh coroutine.
    private val credentialExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Log.e(TAG, "Unhandled coroutine exception in VpnCredentialManager scope", throwable)
        SentryReporter.captureException(throwable, "VpnCredentialManager")
    }
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher + credentialExceptionHandler)
    private var refreshJob: Job? = null

    // Current credentials state
    private val _credentials = MutableStateFlow<VpnCredentials?>(null)
    val credentials: StateFlow<VpnCredentials?> = _credentials.asStateFlow()

    // Current server ID for credential refresh
    private val _currentServerId = MutableStateFlow<String?>(null)
    val currentServerId: StateFlow<String?> = _currentServerId.asStateFlow()

    /**
     * Generate VPN credentials for a server.
     *
     * - user id = stored user id without the "user_" prefix
     * - password = "user_id:access_token"
     * - authorization key is not set
     *
     * @param serverId Endpoint ID to request credentials for
     * @return VpnConfigResponse with the generated credentials
     */
    suspend fun fetchCredentials(serverId: String): Result<VpnConfigResponse> = withContext(ioDispatcher) {
        try {
            Log.d(TAG, "Generating credentials for server: $serverId")

            // Get access token from secure storage
            val accessToken = secureStorage.accessToken.value
                ?: throw IllegalStateException("No access_token found. Please re-login.")

            // Get user info from secure storage
            val user = secureStorage.getUser()
                ?: throw IllegalStateException("No user info found. Please re-login.")

            // User id without the "user_" prefix serves as the username
            val username = user.id.removePrefix("user_")

            // A missing discovery key fails the whole generation, whereas a missing key id only
            // produces the warnings below.
            val discoveryKey = secureStorage.discoveryKey
                ?: throw IllegalStateException("No discovery_key found. Please re-login.")

            // Log keyId status
            val keyId = secureStorage.discoveryKeyId
            if (!keyId.isNullOrBlank()) {
                Log.d(TAG, "[OK] discovery_key_id present: $keyId")
            } else {
                Log.w(TAG, "[WARN] WARNING: discovery_key_id is NULL or BLANK!")
                Log.w(TAG, "  -> Discovery will use V1 (shared_secret fallback)")
                Log.w(TAG, "  -> But client has per-user key -> HMAC MISMATCH!")
                Log.w(TAG, "  -> Solution: User needs to re-login to get discovery_key_id")
            }

            Log.d(TAG, "Using userId: $username, username: $username, keyId: $keyId")

            // Password format: user_id:jwt, keeping the full JWT after the user id
            val identityToken = "$username:$accessToken"

            val credentials = VpnCredentials(
                password = identityToken,
                expiresAt = System.currentTimeMillis() + CREDENTIAL_TTL_MS,
                userId = username,
                discoverySecret = discoveryKey,
                discoveryKeyId = keyId,
                authorizationKey = null
            )

            // The credential is published before the server id, so a collector of credentials can
            // briefly see the new credential alongside the previous server id.
            _credentials.value = credentials
            _currentServerId.value = serverId

            Log.i(TAG, "[OK] Credentials generated: userId=$username, username=$username, keyId=$keyId")
            // Only the first 20 characters are logged, which is the user id plus the start of the
            // token.
            Log.d(TAG, "  password=${identityToken.take(20)}... (format: user_id:jwt)")

            // Schedule auto-refresh
            scheduleCredentialRefresh(serverId, credentials.expiresAt)

            // Return config response (authorizationKey not included)
            val configResponse = VpnConfigResponse(
                config = "",
                credentials = credentials
            )

            Result.success(configResponse)
        } catch (e: Throwable) {
            // Result-wrapping must not swallow coroutine cancellation, so CancellationException is
            // rethrown and the caller's scope still sees it. Every other failure, including a
            // missing token, user or discovery key, comes back as Result.failure.
            if (e is CancellationException) throw e
            Result.failure(e)
        }
    }

    /**
     * Schedule automatic credential refresh before expiry.
     * Uses kotlinx.coroutines.delay instead of Thread.sleep
     * to avoid blocking a thread pool thread.
     */
    private fun scheduleCredentialRefresh(serverId: String, expiresAt: Long) {
        // Only one refresh job is kept; each new fetch replaces the pending one, so repeated
        // fetches never stack timers. This cancel also runs when the refresh job calls
        // fetchCredentials on itself. Since nothing suspends between here and the return, that job
        // simply finishes.
        refreshJob?.cancel()

        // Example: expiresAt = now + 3,600,000 gives refreshAt = now + 3,300,000, a delay of 55
        // minutes.
        val refreshAt = expiresAt - REFRESH_BUFFER_MS
        val delayMs = refreshAt - System.currentTimeMillis()

        // With the 1-hour TTL set just before this call, the delay is about 55 minutes, so this
        // early return only triggers if the TTL drops to 5 minutes or less. In that case no
        // refresh is scheduled, and any previous job has already been cancelled above.
        if (delayMs <= 0) return

        Log.d(TAG, "Scheduling credential refresh in ${delayMs / 1000 / 60}min for server=$serverId")

        // This is launched on the manager's own SupervisorJob scope, not the caller's, so the
        // refresh outlives the fetchCredentials call that scheduled it. A failure here reaches the
        // exception handler instead of cancelling sibling refreshes.
        refreshJob = scope.launch {
            delay(delayMs)
            // Refresh the access_token first, since the new credential's password embeds it.
            Log.i(TAG, "[REFRESH] Refreshing access_token before credential re-generation...")
            authRepository.refreshToken().onSuccess {
                Log.i(TAG, "[OK] Access token refreshed, re-generating VPN credentials")
            }.onFailure { e ->
                Log.e(TAG, "[FAIL] Token refresh failed: ${e.message}")
            }
            // This runs even when the token refresh failed, so the new credential may embed the
            // old access token. fetchCredentials schedules the next refresh itself, which keeps
            // the refresh cycle going for as long as generation succeeds.
            val refreshResult = fetchCredentials(serverId)
            if (refreshResult.isFailure) {
                Log.e(TAG, "[FAIL] Credential re-generation failed: ${refreshResult.exceptionOrNull()?.message}")
            }
        }
    }

    /**
     * Clear credentials (call on disconnect or logout)
     */
    fun clearCredentials() {
        refreshJob?.cancel()
        refreshJob = null
        _credentials.value = null
        _currentServerId.value = null
    }

    /**
     * Check if credentials are still valid
     */
    fun areCredentialsValid(): Boolean {
        val creds = _credentials.value ?: return false
        // A credential counts as invalid once it is within 60 seconds of expiry, so callers stop
        // using it before it actually lapses.
        return creds.expiresAt > System.currentTimeMillis() + 60_000 // 1 min buffer
    }

    /**
     * Get time remaining until credentials expire (seconds)
     */
    fun getTimeUntilExpiry(): Long {
        val creds = _credentials.value ?: return 0
        val remaining = creds.expiresAt - System.currentTimeMillis()
        // Whole seconds, truncated, and never negative: 59,999 ms remaining reports 59, and an
        // expired credential reports 0, the same value as having no credentials at all.
        return if (remaining > 0) remaining / 1000 else 0
    }

    /**
     * Force refresh credentials
     */
    suspend fun forceRefresh(): Result<VpnConfigResponse> {
        // Only a server set by a successful fetchCredentials is available here; after
        // clearCredentials this always fails.
        val serverId = _currentServerId.value ?: return Result.failure(
            IllegalStateException("No active server")
        )
        return fetchCredentials(serverId)
    }
}
