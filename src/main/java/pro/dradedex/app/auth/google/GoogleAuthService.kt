/*
 * Runs the Google sign-in flow for the app: getSignInIntent supplies the intent that opens
 * Google's account picker, and the caller passes the intent that comes back to handleResult.
 * handleResult takes the account's ID token and sends it with device details to the backend login
 * call. It then stores the token expiry, the discovery key and its id, and the client config in
 * secure storage. Failures come back inside the Result rather than being thrown, except coroutine
 * cancellation, and each one is logged and reported. signOut and revokeAccess act on the same
 * lazily built Google client.
 */
package pro.dradedex.app.auth.google

import android.content.Context
import android.content.Intent
import android.util.Log

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException

import dagger.hilt.android.qualifiers.ApplicationContext

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

import io.nekohasekai.sfa.BuildConfig
import pro.dradedex.app.data.api.DradeDexApi
import pro.dradedex.app.data.api.models.AuthResponse
import pro.dradedex.app.data.api.models.GoogleAuthRequest
import pro.dradedex.app.data.api.queryMapJson
import pro.dradedex.app.data.local.SecureStorage
import pro.dradedex.app.util.DeviceUtils
import pro.dradedex.app.util.SentryReporter

class GoogleAuthService @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: DradeDexApi,
    private val secureStorage: SecureStorage,
    private val deviceUtils: DeviceUtils,
) {
    companion object {
        private const val TAG = "GoogleAuthService"
    }

    /**
     * Built on first use by any of the three client methods. Requesting the ID token with the
     * build's client id is what lets handleResult read account.idToken.
     */
    private val googleSignInClient: GoogleSignInClient by lazy {
        val clientId = BuildConfig.GOOGLE_CLIENT_ID
        Log.d(TAG, "Initializing GoogleSignInClient with clientId=${clientId.take(20)}...")

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(clientId)
            .requestEmail()
            .build()
        GoogleSignIn.getClient(context, gso)
    }

    fun getSignInIntent(): Intent {
        Log.d(TAG, "getSignInIntent() called")
        return googleSignInClient.signInIntent
    }

    /**
     * force is only copied into the request; nothing in this class reads it.
     */
    suspend fun handleResult(
        data: Intent?,
        force: Boolean = false,
    ): Result<AuthResponse> {
        Log.d(TAG, "=== handleResult() BEGIN ===")
        val result = runCatching {
            // getResult throws ApiException when Google reports a failed sign-in, and runCatching
            // turns that into a failed Result.
            val account = GoogleSignIn.getSignedInAccountFromIntent(data)
                .getResult(ApiException::class.java)

            Log.d(TAG, "Google account: email=${account.email}, displayName=${account.displayName}")

            // A missing token fails the Result with IllegalStateException before any backend call
            // is made.
            val idToken = account.idToken
                ?: throw IllegalStateException("No ID token received from Google")
            Log.d(TAG, "Got id_token: ${idToken.take(20)}...")

            val request = GoogleAuthRequest(
                idToken = idToken,
                deviceId = deviceUtils.deviceId,
                deviceName = deviceUtils.deviceName,
                appVersion = BuildConfig.VERSION_NAME,
                force = force,
            )
            Log.d(TAG, "Calling API: GET /v1/auth/google")
            // The request fields are sent as query parameters; null fields are left out.
            val queryMap = queryMapJson
                .encodeToJsonElement(GoogleAuthRequest.serializer(), request)
                .jsonObject
                .filterValues { it !is JsonNull }
                .mapValues { (_, v) ->
                    (v as? JsonPrimitive)?.content ?: v.toString()
                }
            // Every map value is a string. Primitives use their raw content, so force=false is
            // sent as "false" and string fields go without JSON quotes; any non-primitive value
            // would go as its JSON text.
            val response = api.loginWithGoogle(queryMap)
            Log.d(TAG, "API response: user=${response.user.username}")

            // ── Log discovery credentials ──
            Log.d(TAG, "+------------------------------------------------------------+")
            Log.d(TAG, "|         GOOGLE AUTH - DISCOVERY CREDENTIALS               |")
            Log.d(TAG, "+------------------------------------------------------------+")
            Log.d(TAG, "| discovery_key: ${response.discoveryKey?.let { "${it.take(10)}..." } ?: "[WARN] NULL"}")
            Log.d(TAG, "| discovery_key_id: ${response.discoveryKeyId ?: "[WARN] NULL"}")
            Log.d(TAG, "+------------------------------------------------------------+")

            // Converts the relative lifetime in seconds to an absolute epoch time in milliseconds,
            // e.g. now=1_000_000 with expiresIn=3600 gives 4_600_000.
            val expiresAt = System.currentTimeMillis() + (response.expiresIn * 1000L)
            secureStorage.saveTokenExpiresAt(expiresAt)
            Log.d(TAG, "Token expires at: $expiresAt (in ${response.expiresIn}s)")
            // A null or blank key makes no save call.
            response.discoveryKey?.takeIf { it.isNotBlank() }?.let {
                Log.d(TAG, "Saving discovery_key: ${it.take(10)}...")
                secureStorage.saveDiscoveryKey(it)
            }
            // The warning runs whenever the chain yields null, which covers a null or blank id.
            response.discoveryKeyId?.takeIf { it.isNotBlank() }?.let {
                Log.d(TAG, "Saving discovery_key_id: $it")
                secureStorage.saveDiscoveryKeyId(it)
            } ?: Log.w(TAG, "[WARN] discovery_key_id not saved (null/blank from API)")
            // Persist the client config returned with the login response.
            response.clientConfig?.let {
                Log.d(TAG, "Saving client_config: lb_domains=${it.lbDomains}, geos=${it.availableGeos.size}")
                secureStorage.saveClientConfig(it)
            }
            Log.d(TAG, "=== handleResult() SUCCESS ===")
            response
        }
        // Only a failed Result reaches this block. Cancellation is rethrown first, so it is
        // neither reported nor hidden inside a Result; ApiException is logged with its Google
        // status code.
        result.exceptionOrNull()?.let { e ->
            when (e) {
                is CancellationException -> throw e
                is ApiException -> Log.e(TAG, "Google Sign-In failed with status code: ${e.statusCode}", e)
                else -> Log.e(TAG, "handleResult() FAILED: ${e.message}", e)
            }
            SentryReporter.captureException(e, TAG)
        }
        // On success the Result holds the backend AuthResponse, whose values have already been
        // saved above.
        return result
    }

    /** Remove cached Google account from device. */
    fun signOut() {
        Log.d(TAG, "signOut() -- clearing cached Google account")
        // The Task returned by Google is not awaited, so this returns before sign-out completes.
        googleSignInClient.signOut()
    }

    /** Fully revoke Google access. */
    fun revokeAccess() {
        Log.d(TAG, "revokeAccess() -- revoking Google access")
        // As with signOut, the revoke Task is not awaited.
        googleSignInClient.revokeAccess()
    }
}
