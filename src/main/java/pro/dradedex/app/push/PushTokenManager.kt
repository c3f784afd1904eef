package pro.dradedex.app.push

import android.content.SharedPreferences
import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import pro.dradedex.app.data.api.DradeDexApi
import pro.dradedex.app.data.local.DeviceIdentity
import pro.dradedex.app.util.SentryReporter

/**
 * Manages FCM device token lifecycle:
 * - Caches the FCM token received from Firebase onNewToken.
 * - Registers the token with the VPN Mesh backend.
 * - Unregisters the device on request.
 *
 * [registerStoredTokenIfPossible] skips the call when the stored token is already registered.
 */
@Singleton
class PushTokenManager @Inject constructor(
    private val api: DradeDexApi,
    private val deviceIdentity: DeviceIdentity,
    @Named("secure") private val prefs: SharedPreferences,
    @Named("io") private val ioDispatcher: CoroutineDispatcher,
) {
    /**
     * SupervisorJob keeps a failed registration from cancelling later launches. The scope lives as
     * long as this singleton and is never cancelled.
     */
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)

    companion object {
        private const val TAG = "DradeDex.PushTokenMgr"
        const val KEY_FCM_TOKEN = "fcm_token"
        const val KEY_TOKEN_REGISTERED = "fcm_token_registered"
    }

    /**
     * Called by [DradeDexFirebaseService.onNewToken] when Firebase rotates the token.
     * Stores the new token locally and immediately re-registers it with the backend.
     */
    fun onNewToken(token: String) {
        Log.d(TAG, "onNewToken() received (len=${token.length})")
        // The registered flag is reset together with the new token, so the check in
        // registerStoredTokenIfPossible cannot skip the new token. apply() writes asynchronously,
        // but reads in this process see the change at once.
        prefs.edit()
            .putString(KEY_FCM_TOKEN, token)
            .putBoolean(KEY_TOKEN_REGISTERED, false)
            .apply()

        // Re-register immediately (fire-and-forget from service context)
        scope.launch { registerStoredTokenIfPossible() }
    }

    /**
     * Returns the currently stored FCM token, or null if not yet available.
     */
    fun getStoredToken(): String? = prefs.getString(KEY_FCM_TOKEN, null)

    /**
     * Returns true if the current FCM token has been successfully registered with
     * the backend.
     */
    fun isTokenRegistered(): Boolean = prefs.getBoolean(KEY_TOKEN_REGISTERED, false)

    /**
     * Registers the stored token with the backend if not already registered.
     * Safe to call multiple times.
     */
    suspend fun registerStoredTokenIfPossible() {
        val token = getStoredToken()
        // A null, empty or whitespace-only token is not sent to the backend.
        if (token.isNullOrBlank()) {
            Log.d(TAG, "registerStoredTokenIfPossible(): no token stored, skipping")
            return
        }
        // The registered flag is the only guard. Two concurrent callers can both pass it and both
        // register the token.
        if (isTokenRegistered()) {
            Log.d(TAG, "registerStoredTokenIfPossible(): token already registered, skipping")
            return
        }
        // registerToken catches its own errors, so this call does not throw on a failed request
        // and the flag stays false.
        registerToken(token)
    }

    /**
     * Registers [token] with the backend for the current device.
     * Updates [KEY_TOKEN_REGISTERED] in SharedPreferences on success.
     */
    suspend fun registerToken(token: String) {
        val deviceId = deviceIdentity.getDeviceId()
        val appVersion = deviceIdentity.getDeviceInfo().appVersion
        Log.d(TAG, "registerToken() deviceId=$deviceId tokenLen=${token.length}")

        try {
            // This sends whatever token it is given. It does not check that the token matches the
            // stored one, yet on success it marks the stored token as registered.
            api.registerPushDevice(
                deviceToken = token,
                platform = "android",
                deviceId = deviceId,
                appVersion = appVersion,
            )
            // The flag is set only after the call returns without an exception. On failure it
            // keeps its old value.
            prefs.edit().putBoolean(KEY_TOKEN_REGISTERED, true).apply()
            Log.i(TAG, "registerToken() SUCCESS")
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "registerToken() FAILED: ${e.message}", e)
            SentryReporter.captureException(e, "PushTokenManager")
        }
    }

    /**
     * Unregisters this device from the backend and clears the local registration
     * flag so the token will be registered again later.
     */
    suspend fun unregisterCurrentDevice() {
        // The device is identified by deviceId alone. No token is sent for the delete.
        val deviceId = deviceIdentity.getDeviceId()
        Log.d(TAG, "unregisterCurrentDevice() deviceId=$deviceId")
        try {
            api.deletePushDevice(deviceId)
            Log.i(TAG, "unregisterCurrentDevice() SUCCESS")
        } catch (e: Exception) {
            // Non-fatal: the local flag is still cleared below
            SentryLogcatAdapter.w(TAG, "unregisterCurrentDevice() FAILED (non-critical): ${e.message}")
        }

        // The flag is cleared whether or not the backend delete succeeded. A later
        // registerStoredTokenIfPossible will then send the stored token again.
        prefs.edit().putBoolean(KEY_TOKEN_REGISTERED, false).apply()
    }

    /**
     * Clears the cached FCM token and its registration flag.
     * Does NOT unregister from the backend — call unregisterCurrentDevice() first.
     */
    fun clearLocalState() {
        // Both keys are removed, so getStoredToken returns null and isTokenRegistered returns
        // false afterwards.
        prefs.edit()
            .remove(KEY_FCM_TOKEN)
            .remove(KEY_TOKEN_REGISTERED)
            .apply()
        Log.d(TAG, "clearLocalState() done")
    }
}
