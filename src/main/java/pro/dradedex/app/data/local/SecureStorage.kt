/*
 * Stores auth tokens, the signed-in user, discovery keys, a cached client configuration and
 * caller-named entries in an injected SharedPreferences. The access token and user are also
 * exposed as StateFlows: both are seeded from preferences at construction, and the methods that
 * write those keys also update the flow, so observers see changes without rereading storage.
 * Expiry checks compare stored epoch-millisecond timestamps with System.currentTimeMillis(), and a
 * missing timestamp (0) gets its own branch in each check. clear() removes session data in one
 * commit and then resets both flows; the device id and gateway toggle are kept.
 */
package pro.dradedex.app.data.local

import android.content.SharedPreferences
import android.util.Log
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import pro.dradedex.app.data.api.models.ClientConfig
import pro.dradedex.app.domain.model.User
import pro.dradedex.app.util.SentryReporter

class SecureStorage @Inject constructor(
    private val prefs: SharedPreferences
) {
    init {
        Log.d(TAG, "SecureStorage initialized")
    }

    /**
     * ignoreUnknownKeys lets stored JSON that carries extra fields still decode, and
     * encodeDefaults writes default-valued properties into the stored JSON as well.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Read once, synchronously, during construction; afterwards the flow, not preferences, is the
     * source isLoggedIn reads for the access token.
     */
    private val _accessToken = MutableStateFlow(prefs.getString(KEY_ACCESS_TOKEN, null))
    val accessToken: StateFlow<String?> = _accessToken.asStateFlow()

    /**
     * Must stay below json, because loadUser reads json while this initializer runs.
     */
    private val _user = MutableStateFlow(loadUser())
    val user: StateFlow<User?> = _user.asStateFlow()

    /**
     * Returns null both when nothing is stored and when decoding fails; on failure the bad entry
     * is reported but left in preferences, so it fails again on the next construction.
     */
    private fun loadUser(): User? {
        val userJson = prefs.getString(KEY_USER, null) ?: return null
        return try {
            json.decodeFromString<User>(userJson)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load user", e)
            SentryReporter.captureException(e, "SecureStorage")
            null
        }
    }

    /**
     * A blank token counts as a removal: the key is deleted and the flow set to null, so
     * isLoggedIn then returns false. commit() writes synchronously, so the disk value is settled
     * before the flow changes.
     */
    fun saveAccessToken(token: String) {
        if (token.isBlank()) {
            Log.d(TAG, "saveAccessToken: blank token — clearing")
            prefs.edit().remove(KEY_ACCESS_TOKEN).commit()
            _accessToken.value = null
            return
        }
        Log.d(TAG, "saveAccessToken")
        prefs.edit().putString(KEY_ACCESS_TOKEN, token).commit()
        _accessToken.value = token
    }

    /**
     * Unlike saveAccessToken there is no blank check here, so a blank value is stored as-is;
     * isLoggedIn still treats it as absent.
     */
    fun saveRefreshToken(token: String) {
        Log.d(TAG, "saveRefreshToken")
        prefs.edit().putString(KEY_REFRESH_TOKEN, token).commit()
    }

    fun getRefreshToken(): String? = prefs.getString(KEY_REFRESH_TOKEN, null)

    /**
     * expiresAtMs is an absolute epoch time in milliseconds, since both expiry checks compare it
     * directly with System.currentTimeMillis().
     */
    fun saveTokenExpiresAt(expiresAtMs: Long) {
        Log.d(TAG, "saveTokenExpiresAt: $expiresAtMs")
        prefs.edit().putLong(KEY_TOKEN_EXPIRES_AT, expiresAtMs).commit()
    }

    fun getTokenExpiresAt(): Long {
        return prefs.getLong(KEY_TOKEN_EXPIRES_AT, 0L)
    }

    /**
     * The JvmName keeps this getter from clashing on the JVM with the method getTokenExpiresAt().
     */
    val tokenExpiresAt: Long
        @JvmName("tokenExpiresAtValue") get() = getTokenExpiresAt()

    /**
     * Returns true if the access token is expired or will expire within [REFRESH_THRESHOLD_MS].
     * If expiresAt is unknown (0), treat as expiring soon.
     */
    fun isTokenExpiringSoon(): Boolean {
        val expiresAt = getTokenExpiresAt()
        if (expiresAt == 0L) {
            // No expiry info stored — assume expired
            Log.w(TAG, "isTokenExpiringSoon: expiresAt=0 (unknown), assuming expired")
            return true
        }
        // Example: expiry 240 s away gives remaining 240000, below 300000, so true; an
        // already-passed expiry gives a negative remaining and is also true.
        val remaining = expiresAt - System.currentTimeMillis()
        val expiringSoon = remaining < REFRESH_THRESHOLD_MS
        if (expiringSoon) {
            Log.d(TAG, "Token expiring soon: ${remaining / 1000}s until expiry")
        }
        return expiringSoon
    }

    /**
     * Returns true if the access token is definitively expired.
     * If expiresAt is unknown (0), returns true.
     */
    fun isTokenExpired(): Boolean {
        val expiresAt = getTokenExpiresAt()
        if (expiresAt == 0L) {
            Log.w(TAG, "isTokenExpired: expiresAt=0 (unknown), assuming expired")
            return true
        }
        // Equality counts as expired.
        return System.currentTimeMillis() >= expiresAt
    }

    fun saveUser(user: User) {
        Log.d(TAG, "saveUser: ${user.id}")
        val userJson = json.encodeToString(user)
        // apply() writes asynchronously, unlike the token writes, so the flow can show the new
        // user before the disk write finishes.
        prefs.edit().putString(KEY_USER, userJson).apply()
        _user.value = user
    }

    /**
     * Reads the in-memory flow rather than preferences.
     */
    fun getUser(): User? = _user.value

    fun saveLoginProvider(provider: String) {
        Log.d(TAG, "saveLoginProvider: $provider")
        prefs.edit().putString(KEY_LOGIN_PROVIDER, provider).commit()
    }

    fun getLoginProvider(): String? = prefs.getString(KEY_LOGIN_PROVIDER, null)

    fun saveDeviceId(deviceId: String) {
        Log.d(TAG, "saveDeviceId: $deviceId")
        prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply()
    }

    fun getDeviceId(): String? = prefs.getString(KEY_DEVICE_ID, null)

    /**
     * Passing null deletes the selection instead of storing a null string.
     */
    fun saveSelectedServerId(serverId: String?) {
        if (serverId == null) {
            prefs.edit().remove(KEY_SELECTED_SERVER).apply()
        } else {
            prefs.edit().putString(KEY_SELECTED_SERVER, serverId).apply()
        }
    }

    fun getSelectedServerId(): String? {
        return prefs.getString(KEY_SELECTED_SERVER, null)
    }

    // Discovery key
    fun saveDiscoveryKey(key: String?) {
        if (key == null) {
            prefs.edit().remove(KEY_DISCOVERY_KEY).commit()
        } else {
            Log.d(TAG, "saveDiscoveryKey")
            prefs.edit().putString(KEY_DISCOVERY_KEY, key).commit()
        }
    }

    fun getDiscoveryKey(): String? = prefs.getString(KEY_DISCOVERY_KEY, null)

    /**
     * Same JvmName reason as tokenExpiresAt: avoids a clash with getDiscoveryKey().
     */
    val discoveryKey: String?
        @JvmName("discoveryKeyValue") get() = getDiscoveryKey()

    fun saveDiscoveryKeyId(keyId: String?) {
        if (keyId == null) {
            prefs.edit().remove(KEY_DISCOVERY_KEY_ID).commit()
        } else {
            Log.d(TAG, "saveDiscoveryKeyId: $keyId")
            prefs.edit().putString(KEY_DISCOVERY_KEY_ID, keyId).commit()
        }
    }

    fun getDiscoveryKeyId(): String? = prefs.getString(KEY_DISCOVERY_KEY_ID, null)

    val discoveryKeyId: String?
        @JvmName("discoveryKeyIdValue") get() = getDiscoveryKeyId()

    // Client config — cached with TTL
    fun saveClientConfig(config: ClientConfig?) {
        if (config == null) {
            prefs.edit()
                .remove(KEY_CLIENT_CONFIG)
                .remove(KEY_CLIENT_CONFIG_CACHED_AT)
                .commit()
        } else {
            // A null gateway list is logged as empty; the config itself is encoded unchanged
            // below.
            val gateways = config.gatewayDomains ?: emptyList()
            val fp = config.vlessFingerprint
            val flow = config.vlessFlow
            val transType = config.vlessTransportType
            val transPath = config.vlessTransportPath
            Log.d(
                TAG,
                "saveClientConfig: api_domains=${config.apiDomains}, lb_domains=${config.lbDomains}, " +
                    "gateway_domains=$gateways, discovery_port=${config.discoveryPort}, " +
                    "geos=${config.availableGeos.size}, vless_fingerprint=${if (fp.isNullOrBlank()) "<empty>" else fp}, " +
                    "vless_flow=${if (flow.isNullOrBlank()) "<empty>" else flow}, vless_transport_type=${if (transType.isNullOrBlank()) "<empty>" else transType}, vless_transport_path=${transPath.ifBlank { "<empty>" }}",
            )
            val configJson = json.encodeToString(config)
            // JSON and timestamp go in a single commit, so a stored config always has a matching
            // cached-at value.
            prefs.edit()
                .putString(KEY_CLIENT_CONFIG, configJson)
                .putLong(KEY_CLIENT_CONFIG_CACHED_AT, System.currentTimeMillis())
                .commit()
        }
    }

    /**
     * Returns cached client config, or null if cache is older than [CLIENT_CONFIG_TTL_MS].
     * Expired config is NOT deleted — it stays for fallback via [getClientConfigAllowStale].
     */
    fun getClientConfig(): ClientConfig? {
        val cachedAt = prefs.getLong(KEY_CLIENT_CONFIG_CACHED_AT, 0L)
        // A cachedAt of 0 skips the age check and falls through to the stale read. Example: cached
        // 6 minutes ago gives age 360000 > 300000, so null is returned while the JSON stays
        // stored.
        if (cachedAt > 0 && System.currentTimeMillis() - cachedAt > CLIENT_CONFIG_TTL_MS) {
            Log.d(
                TAG,
                "getClientConfig: cache expired (age=${(System.currentTimeMillis() - cachedAt) / 1000}s), returning null",
            )
            return null
        }
        return getClientConfigAllowStale()
    }

    /**
     * Returns cached client config regardless of TTL.
     */
    fun getClientConfigAllowStale(): ClientConfig? {
        val configJson = prefs.getString(KEY_CLIENT_CONFIG, null) ?: return null
        return try {
            json.decodeFromString<ClientConfig>(configJson)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load client config", e)
            SentryReporter.captureException(e, "SecureStorage")
            null
        }
    }

    /** Returns true if client_config cache is older than [CLIENT_CONFIG_TTL_MS] or never cached. */
    fun isClientConfigStale(): Boolean {
        val cachedAt = prefs.getLong(KEY_CLIENT_CONFIG_CACHED_AT, 0L)
        // Unlike getClientConfig, a missing timestamp here means stale.
        if (cachedAt == 0L) return true
        return System.currentTimeMillis() - cachedAt > CLIENT_CONFIG_TTL_MS
    }

    /**
     * Returns true if client_config was refreshed within the given interval (default 60s).
     */
    fun isClientConfigRecentlyRefreshed(intervalMs: Long = 60_000L): Boolean {
        val cachedAt = prefs.getLong(KEY_CLIENT_CONFIG_CACHED_AT, 0L)
        if (cachedAt == 0L) return false
        // Example with the default: cached 45 s ago gives 45000 <= 60000, so true; a never-cached
        // config gives false.
        return System.currentTimeMillis() - cachedAt <= intervalMs
    }

    /** Returns true if the cached config contains at least one gateway domain. */
    fun hasGateway(): Boolean {
        // Goes through the TTL-checked getter, so an expired cache reports no gateway even if the
        // stored JSON lists some.
        val gateways = getClientConfig()?.gatewayDomains
        return !gateways.isNullOrEmpty()
    }

    // Gateway mode toggle
    fun isUseGateway(): Boolean = prefs.getBoolean(KEY_USE_GATEWAY, false)

    fun setUseGateway(enabled: Boolean) {
        Log.d(TAG, "setUseGateway: $enabled")
        prefs.edit().putBoolean(KEY_USE_GATEWAY, enabled).apply()
    }

    /**
     * Returns gateway domains if gateway mode is active and config is available, null otherwise.
     */
    fun getActiveGatewayDomains(): List<String>? {
        // Needs both the toggle and a non-expired config; an empty domain list is turned into null
        // so callers test only for null.
        if (!isUseGateway()) return null
        val domains = getClientConfig()?.gatewayDomains
        return if (domains.isNullOrEmpty()) null else domains
    }

    fun isLoggedIn(): Boolean {
        // Access token comes from the flow, refresh token from preferences; both must be non-null
        // and non-blank.
        val accessToken = _accessToken.value
        val refreshToken = getRefreshToken()
        val hasAccessToken = !accessToken.isNullOrBlank()
        val hasRefreshToken = !refreshToken.isNullOrBlank()
        val result = hasAccessToken && hasRefreshToken
        Log.d(TAG, "isLoggedIn: $result (accessToken=${hasAccessToken}, refreshToken=${hasRefreshToken})")
        return hasAccessToken && hasRefreshToken
    }

    fun clear() {
        Log.d(TAG, "clear() called - logging out")
        // Removals build up on one editor. KEY_DEVICE_ID and KEY_USE_GATEWAY are not in this list,
        // so they survive clear().
        val editor = prefs.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_TOKEN_EXPIRES_AT)
            .remove(KEY_USER)
            .remove(KEY_LOGIN_PROVIDER)
            .remove(KEY_DISCOVERY_KEY)
            .remove(KEY_DISCOVERY_KEY_ID)
            .remove(KEY_CLIENT_CONFIG)
            .remove(KEY_CLIENT_CONFIG_CACHED_AT)
            .remove(KEY_SELECTED_SERVER)

        // Remove all generic data entries
        val allKeys = prefs.all.keys
        // Prefixed entries are found by scanning every stored key and are removed in the same
        // commit as the fixed keys.
        allKeys.filter { it.startsWith(KEY_PREFIX_GENERIC) }
            .forEach { key -> editor.remove(key) }

        val result = editor.commit()
        Log.d(TAG, "clear() commit result: $result")

        // Both flows are reset whatever the commit result was.
        _accessToken.value = null
        _user.value = null
    }

    // Generic data storage
    fun saveGenericData(key: String, data: String) {
        // The prefix keeps caller keys apart from the fixed keys and lets clear() find them; the
        // write uses apply(), so it is asynchronous.
        prefs.edit().putString("${KEY_PREFIX_GENERIC}$key", data).apply()
    }

    fun getGenericData(key: String): String? {
        return prefs.getString("${KEY_PREFIX_GENERIC}$key", null)
    }

    fun removeGenericData(key: String) {
        prefs.edit().remove("${KEY_PREFIX_GENERIC}$key").apply()
    }

    companion object {
        private const val TAG = "DradeDex.SecureStorage"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_TOKEN_EXPIRES_AT = "token_expires_at"
        private const val KEY_USER = "user"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_LOGIN_PROVIDER = "login_provider"
        private const val KEY_DISCOVERY_KEY = "discovery_key"
        private const val KEY_DISCOVERY_KEY_ID = "discovery_key_id"
        private const val KEY_CLIENT_CONFIG = "client_config"
        private const val KEY_CLIENT_CONFIG_CACHED_AT = "client_config_cached_at"
        private const val KEY_SELECTED_SERVER = "selected_server"
        private const val KEY_USE_GATEWAY = "use_gateway"

        /**
         * Public, unlike the other constants; it has the same five-minute value as
         * REFRESH_THRESHOLD_MS, but the two are used separately.
         */
        const val CLIENT_CONFIG_TTL_MS = 5 * 60 * 1000L  // 5 minutes
        private const val REFRESH_THRESHOLD_MS = 5 * 60 * 1000L  // Refresh when less than 5 minutes until expiry

        private const val KEY_PREFIX_GENERIC = "generic_"
    }
}
