package pro.dradedex.app.auth.qr

import android.util.Log
import kotlinx.coroutines.CancellationException
import pro.dradedex.app.data.api.DradeDexApi
import pro.dradedex.app.data.api.models.AuthResponse
import pro.dradedex.app.util.DeviceUtils
import pro.dradedex.app.util.SentryReporter

/**
 * Signs this device in with a QR token shown by an already signed-in session
 * (GET v1/auth/qr/verify). force asks the server to sign in even at the device limit.
 */
class QrAuthService(
    private val api: DradeDexApi,
    private val deviceUtils: DeviceUtils,
) {
    companion object {
        private const val TAG = "DradeDex.QrAuth"
    }

    suspend fun verifyQrToken(token: String, force: Boolean = false): Result<AuthResponse> =
        runCatching {
            // Every field is sent as a string, so force goes as "true" or "false".
            api.verifyQrToken(
                mapOf(
                    "token" to token,
                    "device_id" to deviceUtils.deviceId,
                    "device_name" to deviceUtils.deviceName,
                    "force" to force.toString(),
                )
            )
        }.onFailure { e ->
            if (e is CancellationException) throw e
            // A cancellation is rethrown above, so only other failures are logged and reported;
            // the Result still carries them.
            Log.e(TAG, "verifyQrToken() failed: ${e.message}", e)
            SentryReporter.captureException(e, "QrAuthService")
        }
}
