package pro.dradedex.app.service

import android.util.Log
import io.nekohasekai.libbox.SecureTokenStore
import io.sentry.android.core.SentryLogcatAdapter
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.json.JSONObject
import pro.dradedex.app.data.local.SecureStorage
import pro.dradedex.app.util.SentryReporter

/**
 * Libbox SecureTokenStore implementation for DradeDex.
 *
 * Bridges libbox's token/key storage interface to DradeDex's SecureStorage.
 *
 * ## Key Design
 *
 * - `dradedex_tokens` maps libbox's `{"access_token":"...", "refresh_token":"...", "expires_at":...}`
 *   to SecureStorage access/refresh tokens and expiry.
 * - `dradedex_device_id` maps to SecureStorage device_id.
 * - `dradedex_discovery_creds` maps libbox's discovery key credentials
 *   `{"discovery_key_id":"...", "discovery_key":"..."}` to discovery-specific storage.
 * - Any other key is stored as generic data.
 *
 * The JSON returned for `dradedex_tokens` is:
 * ```json
 * {
 *   "access_token": "...",
 *   "refresh_token": "...",
 *   "expires_at": 1704067200
 * }
 * ```
 *
 * The JSON returned for `dradedex_discovery_creds` is:
 * ```json
 * {
 *   "discovery_key_id": "...",
 *   "discovery_key": "...",
 *   "user_id": "..."
 * }
 * ```
 */
@Singleton
class LibboxSecureTokenStore @Inject constructor(
    private val secureStorage: SecureStorage
) : SecureTokenStore {

    companion object {
        private const val TAG = "DradeDex.LibboxTokenStore"

        /**
         * Unknown fields in incoming token or discovery JSON are skipped instead of failing the
         * parse, so extra keys from libbox do not drop the whole save.
         */
        private val json = Json {
            ignoreUnknownKeys = true
        }
    }

    override fun saveSecureData(key: String, data: String) {
        Log.d(TAG, "saveSecureData: key=$key, dataLen=${data.length}")
        when (key) {
            "dradedex_tokens" -> saveTokensFromJson(data)
            "dradedex_device_id" -> secureStorage.saveDeviceId(data)
            "dradedex_discovery_creds" -> saveDiscoveryCredsFromJson(data)
            else -> {
                SentryLogcatAdapter.w(TAG, "Unknown key: $key, storing as generic")
                secureStorage.saveGenericData(key, data)
            }
        }
    }

    override fun loadSecureData(key: String): String? {
        Log.d(TAG, ">>> loadSecureData CALLED: key=$key")
        val result = when (key) {
            "dradedex_tokens" -> loadTokensAsJson()
            "dradedex_device_id" -> secureStorage.getDeviceId()
            "dradedex_discovery_creds" -> loadDiscoveryCredsAsJson()
            else -> {
                SentryLogcatAdapter.w(TAG, "Unknown key: $key")
                secureStorage.getGenericData(key)
            }
        }
        Log.d(TAG, ">>> loadSecureData result for $key: len=${result?.length ?: 0}")
        // A missing value is returned as an empty string, never null, so libbox sees "absent" as
        // an empty result rather than a null across the bridge.
        return result ?: ""
    }

    override fun deleteSecureData(key: String) {
        Log.d(TAG, "deleteSecureData: key=$key")
        when (key) {
            "dradedex_tokens" -> {
                // Only clear access token, keep refresh token for recovery
                secureStorage.saveAccessToken("")
                Log.d(TAG, "Cleared access_token only (refresh_token preserved)")
            }
            "dradedex_device_id" -> secureStorage.saveDeviceId("")
            "dradedex_discovery_creds" -> {
                // Both discovery fields are nulled, so a later load returns "" until a fresh pair
                // is saved.
                secureStorage.saveDiscoveryKey(null)
                secureStorage.saveDiscoveryKeyId(null)
            }
            else -> secureStorage.removeGenericData(key)
        }
    }

    /**
     * The refresh token is deliberately left in place, so a later token save with a blank
     * refresh_token still pairs with the stored one.
     */
    override fun deleteAllSecureData() {
        // Clears only the data libbox owns; the refresh token is preserved.
        Log.d(TAG, "deleteAllSecureData — clearing libbox-owned data only (NOT refresh_token)")
        secureStorage.saveAccessToken("")
        secureStorage.saveDeviceId("")
        secureStorage.saveDiscoveryKey(null)
        secureStorage.saveDiscoveryKeyId(null)
        Log.d(TAG, "deleteAllSecureData complete (refresh_token preserved)")
    }

    private fun saveTokensFromJson(jsonStr: String) {
        try {
            val parsed = json.parseToJsonElement(jsonStr).jsonObject
            // An access_token that is present but empty is still saved, which makes the next load
            // treat it as set; a missing or JSON null field leaves the stored value untouched.
            parsed["access_token"]?.jsonPrimitive?.contentOrNull
                ?.let { secureStorage.saveAccessToken(it) }
            // Only save refresh_token if non-blank; otherwise keep the existing one
            parsed["refresh_token"]?.jsonPrimitive?.contentOrNull
                ?.takeIf { it.isNotBlank() }
                ?.let {
                    Log.d(TAG, "Saving refresh_token from libbox (len=${it.length})")
                    secureStorage.saveRefreshToken(it)
                }
                ?: Log.d(TAG, "Skipping empty refresh_token from libbox - keeping existing")
            (parsed["expires_at"] as? JsonPrimitive)?.let { primitive ->
                try {
                    // A non-integer expires_at is logged and skipped, and the tokens already saved
                    // above are kept.
                    secureStorage.saveTokenExpiresAt(primitive.long * 1000)
                } catch (_: Exception) {
                    SentryLogcatAdapter.w(TAG, "expires_at is not a long: ${primitive.content}")
                }
            }
        } catch (e: Exception) {
            // Fields saved before a parse failure stay saved; there is no rollback.
            SentryLogcatAdapter.e(TAG, "Failed to parse tokens JSON", e)
            SentryReporter.captureException(e, "LibboxSecureTokenStore")
        }
    }

    private fun loadTokensAsJson(): String {
        // Both tokens are required; otherwise libbox gets an empty token set.
        val access = secureStorage.accessToken.value ?: return ""
        val refresh = secureStorage.getRefreshToken() ?: return ""
        // Convert milliseconds to seconds for Go compatibility
        val expiresAtMs = secureStorage.getTokenExpiresAt()
        // Integer division truncates, e.g. 1704067200999 ms becomes 1704067200 s; stored expiry is
        // in milliseconds, and the saved expires_at is converted from seconds on save.
        val expiresAtSeconds = expiresAtMs / 1000
        Log.d(TAG, "loadTokensAsJson: expiresAtMs=$expiresAtMs, expiresAtSeconds=$expiresAtSeconds")
        return JSONObject().apply {
            put("access_token", access)
            put("refresh_token", refresh)
            put("expires_at", expiresAtSeconds) // Unix timestamp in seconds
        }.toString()
    }

    private fun saveDiscoveryCredsFromJson(jsonStr: String) {
        try {
            val parsed = json.parseToJsonElement(jsonStr).jsonObject
            val keyId = parsed["discovery_key_id"]?.jsonPrimitive?.contentOrNull
            val psk = parsed["discovery_key"]?.jsonPrimitive?.contentOrNull

            // Validate required fields
            if (keyId == null || psk == null) {
                SentryLogcatAdapter.w(TAG, "Missing required fields: discovery_key_id=$keyId, discovery_key=${psk != null}")
            }

            // Save whichever fields are present
            if (keyId != null) secureStorage.saveDiscoveryKeyId(keyId)
            // A partial payload updates only the present field, so the stored key id and key can
            // come from different saves.
            if (psk != null) secureStorage.saveDiscoveryKey(psk)
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Failed to parse discovery creds JSON", e)
            SentryReporter.captureException(e, "LibboxSecureTokenStore")
        }
    }

    private fun loadDiscoveryCredsAsJson(): String {
        val keyId = secureStorage.getDiscoveryKeyId()
        val psk = secureStorage.getDiscoveryKey()
        val userId = secureStorage.getUser()?.id?.removePrefix("user_") // "user_abc" → "abc"
        Log.d(TAG, ">>> loadDiscoveryCredsAsJson: keyId=${keyId?.take(20)}, key=${psk != null}, userId=$userId")
        // All three values are required; a user without an id, or a half-saved pair, yields ""
        // instead of partial JSON.
        return if (keyId != null && psk != null && userId != null) {
            JSONObject().apply {
                put("discovery_key_id", keyId)
                put("discovery_key", psk)
                put("user_id", userId)
            }.toString()
        } else {
            Log.d(TAG, "[FAIL] Missing discovery credentials: keyId=$keyId, key=${psk != null}, userId=$userId")
            ""
        }
    }

}
