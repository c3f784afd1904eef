package pro.dradedex.app.auth

import android.content.Context
import android.util.Log

import dagger.hilt.android.qualifiers.ApplicationContext

import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.database.Settings
import io.sentry.Sentry
import io.sentry.SentryLevel

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import pro.dradedex.app.core.intent.UserIntent
import pro.dradedex.app.data.local.SecureStorage
import pro.dradedex.app.service.observability.Owner
import pro.dradedex.app.service.observability.StopReason
import pro.dradedex.app.service.observability.SwitchClass
import pro.dradedex.app.ui.support.SupportChatSessionReset
import pro.dradedex.app.util.SentryReporter

@Singleton
class SessionManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val secureStorage: SecureStorage
) {
    /**
     * One extra buffer slot lets emit return without waiting for a slow collector; with no
     * collector the event is dropped, since there is no replay.
     */
    private val _sessionEvents = MutableSharedFlow<SessionEvent>(extraBufferCapacity = 1)
    val sessionEvents: SharedFlow<SessionEvent> = _sessionEvents.asSharedFlow()

    @Volatile
    private var sessionExpiredEmitted: Boolean = false

    fun isSessionExpired(): Boolean = sessionExpiredEmitted

    /**
     * Kills the VPN tunnel (closing TUN), clears all credentials, and emits SessionExpired.
     *
     * @param skipCleanup If true, assumes cleanup already done (VPN stopped, credentials
     *                    cleared) and just emits SessionExpired event.
     */
    suspend fun onSessionExpired(reason: String = "Session expired", skipCleanup: Boolean = false) {
        // The check and the set below are not atomic, so two concurrent callers can both pass
        // before the flag is written.
        if (sessionExpiredEmitted) {
            Log.w(TAG, "[WARN] Session already expired, ignoring duplicate event")
            return
        }
        // Set before any cleanup, so repeat calls during the stop and delay below return at once.
        sessionExpiredEmitted = true

        Log.e(TAG, "[FAIL] Session expired: $reason (skipCleanup=$skipCleanup)")
        // Tag this class of force-logout so Sentry lets us count incidents
        // without reading logcat. Only fires once until sessionExpiredEmitted
        // is reset (gated by the check above).
        try {
            Sentry.withScope { scope ->
                scope.level = SentryLevel.WARNING
                scope.setTag("vpn.error_code", "auth_session_expired_post_refresh")
                scope.setTag("auth.force_logout", "true")
                scope.setTag("auth.force_logout.skip_cleanup", skipCleanup.toString())
                Sentry.captureMessage("Force-logout: $reason")
            }
        } catch (_: Throwable) {
            // Sentry errors are ignored.
        }
        SentryReporter.captureMessage("Session expired: $reason", "SessionManager")

        // With skipCleanup the VPN is not stopped and storage is not cleared here; the caller must
        // already have done both.
        if (skipCleanup) {
            Log.i(TAG, "Cleanup already done by caller, emitting SessionExpired immediately")
        } else {
            val stopped = stopVpnWithTimeout()
            if (!stopped) {
                Log.e(TAG, "[WARN] VPN stop timed out - auth may still fail")
            }

            // Always wait after VPN stop, even on timeout, to give the TUN time
            // to be released before re-authentication.
            delay(TUN_RELEASE_DELAY_MS)
            Log.d(TAG, "[OK] TUN release delay completed")

            Log.i(TAG, "Clearing all credentials and redirecting to login...")
            secureStorage.clear()
            // Also wipe the cached support chat session.
            SupportChatSessionReset.clear()
        }
        // Emitted last, so collectors see SessionExpired only after credentials and the chat
        // session are cleared.
        _sessionEvents.emit(SessionEvent.SessionExpired(reason))
    }

    /**
     * Marks the VPN as off, force-closes the TUN and stops the service, waiting up to
     * VPN_STOP_TIMEOUT_MS. Returns false on timeout or error.
     */
    private suspend fun stopVpnWithTimeout(): Boolean {
        return try {
            Log.w(TAG, "[STOP] Stopping VPN before logout (required for re-auth)...")
            // Cleared before stopping so the VPN is not treated as user-started afterwards.
            Settings.startedByUser = false
            UserIntent.setOff(UserIntent.Source.USER_LOGOUT, "SessionManager.stopVpnWithTimeout")
            // Close the TUN first, so the stop below can skip it.
            BoxService.forceCloseTun("session expired")
            // On timeout the block is cancelled and yields null, which the run branch turns into
            // false; the TUN is already closed at that point.
            withTimeoutOrNull(VPN_STOP_TIMEOUT_MS) {
                BoxService.stop(
                    Owner.LEGACY_SESSION_MANAGER,
                    StopReason.USER_DISCONNECT,
                    SwitchClass.USER,
                    "SessionManager.stopVpnWithTimeout",
                    true
                )
                true
            } ?: run {
                Log.e(TAG, "VPN stop timed out after ${VPN_STOP_TIMEOUT_MS}ms — TUN already closed by forceCloseTun")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop VPN: ${e.message}", e)
            SentryReporter.captureException(e, "SessionManager")
            // Even on exception, force-close the TUN so the user is not left with a dangling tunnel.
            BoxService.forceCloseTun("session expired exception")
            false
        }
    }

    companion object {
        private const val TAG = "DradeDex.SessionMgr"
        /**
         * Pause in milliseconds between the stop attempt and clearing credentials.
         */
        private const val TUN_RELEASE_DELAY_MS = 500L
        /**
         * Upper bound in milliseconds for BoxService.stop; worst case before emitting is about 3.5
         * s.
         */
        private const val VPN_STOP_TIMEOUT_MS = 3000L
    }

    /**
     * Resets the expiry flag and emits SessionValid.
     */
    suspend fun onSessionValid() {
        // Reset first so a later expiry can again stop the VPN and emit.
        sessionExpiredEmitted = false
        _sessionEvents.emit(SessionEvent.SessionValid)
    }

    /**
     * Reset the session expired flag without stopping VPN.
     */
    fun resetSessionExpiredFlag() {
        Log.d(TAG, "Resetting sessionExpiredEmitted flag")
        // Unlike onSessionValid, emits nothing, so collectors are not told the session is valid.
        sessionExpiredEmitted = false
    }

    fun isLoggedIn(): Boolean = secureStorage.isLoggedIn()
}
