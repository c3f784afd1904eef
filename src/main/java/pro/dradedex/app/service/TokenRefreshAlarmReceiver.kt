/*
 * Refreshes the auth token when the refresh alarm fires, as long as the VPN is meant to be on.
 * Hilt supplies storage, the auth repository, the auth service, the VPN credential manager, the
 * alarm manager and the session manager. Three checks run in order before any refresh: VPN intent,
 * session expiry, and time left on the token. A token still far from expiry is only rescheduled.
 * Otherwise goAsync keeps the broadcast alive while an IO coroutine refreshes the token, syncs the
 * auth service and VPN credentials, then schedules the next refresh, or a retry if it fails.
 */
package pro.dradedex.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import dagger.hilt.android.EntryPointAccessors
import io.nekohasekai.sfa.database.Settings
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import pro.dradedex.app.auth.SessionManager
import pro.dradedex.app.data.local.SecureStorage
import pro.dradedex.app.di.ServiceEntryPoint
import pro.dradedex.app.domain.repository.AuthRepository
import pro.dradedex.app.util.SentryReporter

/**
 * BroadcastReceiver that handles token refresh alarms.
 *
 * Receives the alarm intent and refreshes the token if the VPN is still active.
 */
class TokenRefreshAlarmReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "DradeDex.TokenAlarmRx"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Other actions return at once, and nothing is rescheduled for them.
        if (intent.action != "pro.dradedex.app.ACTION_REFRESH_TOKEN") return

        Log.i(TAG, "Token refresh alarm fired!")

        val entryPoint = try {
            EntryPointAccessors.fromApplication(
                context.applicationContext,
                ServiceEntryPoint::class.java,
            )
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Failed to get Hilt entry point: ${e.message}", e)
            // Returns without scheduling any alarm, so no further refresh is queued from this
            // receiver.
            return
        }

        val secureStorage: SecureStorage = entryPoint.secureStorage()
        val authRepository: AuthRepository = entryPoint.authRepository()
        val authProvider = entryPoint.authServiceProvider()
        val credentialManager = entryPoint.vpnCredentialManager()
        val alarmManager = entryPoint.tokenRefreshAlarmManager()
        val sessionManager: SessionManager = entryPoint.sessionManager()

        // Only refresh if VPN is active
        if (!Settings.vpnIntendedOn) {
            Log.d(TAG, "VPN not active (vpnIntendedOn=false), skipping refresh")
            // Like the expired-session return below, this schedules nothing, so the alarm chain
            // stops here.
            return
        }

        // Check if session already expired
        if (sessionManager.isSessionExpired()) {
            SentryLogcatAdapter.w(TAG, "Session already expired, skipping refresh")
            return
        }

        // Check if token is actually near expiry
        val timeUntilExpiry = secureStorage.getTokenExpiresAt() - System.currentTimeMillis()
        // The threshold is 5 × 60,000 = 300,000 ms. A token expiring in 10 minutes (600,000 ms) is
        // only rescheduled. One expiring in 4 minutes, or already past expiry (a negative value),
        // goes on to refresh.
        if (timeUntilExpiry > 5 * 60_000) {
            // Token not near expiry
            Log.d(TAG, "Token still valid for ${timeUntilExpiry / 1000 / 60}min, rescheduling")
            alarmManager.scheduleRefresh()
            return
        }

        // goAsync() extends the receiver's lifetime to handle async work.
        val pendingResult = goAsync()
        // goAsync has been called, so every path through this coroutine must reach the finally
        // block.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                Log.i(TAG, "Refreshing token (expires in ${timeUntilExpiry / 1000}s)...")

                val refreshResult = authRepository.refreshToken()
                refreshResult.onSuccess {
                    Log.i(TAG, "Token refreshed successfully via alarm!")

                    // Sync new credentials with AuthService
                    val authSuccess = authProvider.refreshCredentials()
                    if (authSuccess) {
                        Log.d(TAG, "AuthService credentials synced")
                    } else {
                        // If the credential sync fails, the auth service's cached credentials are
                        // invalidated.
                        authProvider.invalidate()
                    }

                    // Re-generate VPN credentials for current server
                    val serverId = credentialManager.currentServerId.value
                    // With no current server, no VPN credentials are fetched, but the next refresh
                    // is still scheduled.
                    if (serverId != null) {
                        credentialManager.fetchCredentials(serverId)
                        Log.d(TAG, "VPN credentials re-generated for server=$serverId")
                    }

                    // Schedule next refresh
                    alarmManager.scheduleRefresh()
                }
                // A failed refresh schedules a retry instead of the regular refresh.
                refreshResult.onFailure { e ->
                    SentryLogcatAdapter.e(TAG, "Token refresh failed: ${e.message}")
                    SentryReporter.captureException(e, "TokenRefreshAlarmReceiver")
                    // Schedule retry
                    alarmManager.scheduleRetry()
                }
            } catch (e: Exception) {
                // An exception thrown inside the onSuccess block skips its scheduleRefresh and
                // ends up here, where a retry is scheduled.
                SentryLogcatAdapter.e(TAG, "Alarm refresh error: ${e.message}", e)
                SentryReporter.captureException(e, "TokenRefreshAlarmReceiver")
                alarmManager.scheduleRetry()
            } finally {
                // Runs on every path, so the broadcast is always released.
                pendingResult.finish()
            }
        }
    }
}
