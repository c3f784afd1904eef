/*
 * Logs the user out by launching three independent jobs in the caller's scope: stop the VPN box
 * service, unregister this device's push token, and end the session on the server. Each job
 * catches its own exceptions and logs them as warnings, so one failing step does not stop the
 * others.
 */
package pro.dradedex.app.data.repository

import io.nekohasekai.sfa.bg.BoxService
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.dradedex.app.service.observability.Owner
import pro.dradedex.app.service.observability.StopReason
import pro.dradedex.app.service.observability.SwitchClass

internal class LogoutCoroutine(
    private val repository: AuthRepositoryImpl,
    private val refreshToken: String?,
    private val logoutDeviceId: String,
) {
    // Runs the three logout steps concurrently; the returned job is the server logout.
    operator fun invoke(scope: CoroutineScope) =
        scope.launch {
            try {
                BoxService.stop(
                    Owner.LEGACY_AUTH_REPOSITORY,
                    StopReason.USER_DISCONNECT,
                    SwitchClass.USER,
                    "AuthRepositoryImpl.logout",
                )
            } catch (e: Exception) {
                SentryLogcatAdapter.w("DradeDex.AuthRepo", "VPN stop during logout failed: ${e.message}")
            }
    }.let { 
        // This launches without waiting for the VPN-stop job. The let only chains the next launch
        // and discards the earlier job.
        scope.launch {
            try {
                repository.pushTokenManager.unregisterCurrentDevice()
            } catch (e: Exception) {
                SentryLogcatAdapter.w("DradeDex.AuthRepo", "Push token unregister failed (non-critical): ${e.message}")
            }
        }
    }.let { 
        scope.launch {
            try {
                // If either credential is missing, no network call is made. For example, a null or
                // blank refresh token, or a blank device id, only logs a warning. isNullOrBlank
                // also lets refreshToken be treated as non-null in the else branch.
                if (refreshToken.isNullOrBlank() || logoutDeviceId.isBlank()) {
                    SentryLogcatAdapter.w("DradeDex.AuthRepo", "Missing credentials for server logout (non-critical)")
                } else {
                    repository.api.logout(refreshToken, logoutDeviceId)
                }
            } catch (e: Exception) {
                SentryLogcatAdapter.w("DradeDex.AuthRepo", "Server logout failed (non-critical): ${e.message}")
            }
        }
    }
}
