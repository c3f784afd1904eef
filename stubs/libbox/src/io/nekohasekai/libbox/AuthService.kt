// Stand-in for the native tunnel library (libbox): the discovery credentials of the signed-in user.
// It keeps them in the SecureTokenStore the app hands it and reads them back at each discovery,
// so tokens the app refreshes there are the ones sent.
package io.nekohasekai.libbox

import org.json.JSONArray
import org.json.JSONObject

class AuthService internal constructor(configJson: String, private val store: SecureTokenStore) {
    internal class Credentials(
        val accessToken: String,
        val discoveryKey: String,
        val discoveryKeyId: String,
        val deviceId: String,
    )

    /** Load balancers to fall back to when the outbound's own cannot be reached. */
    internal val lbDomains: List<String>
    internal val discoveryPort: Int

    @Volatile
    private var accessToken = ""

    @Volatile
    private var deviceId = ""

    @Volatile
    private var connectedGeo = ""

    init {
        val config = try {
            JSONObject(configJson)
        } catch (e: Exception) {
            throw IllegalArgumentException("decode auth config: ${e.message}")
        }
        val domains = config.optJSONArray("lb_domains") ?: JSONArray()
        lbDomains = (0 until domains.length()).map { domains.optString(it).trim() }.filter { it.isNotEmpty() }
        discoveryPort = config.optInt("discovery_port", 0)
        require(discoveryPort in 1..65535) { "auth config: invalid discovery_port ${config.opt("discovery_port")}" }
    }

    /** Takes the user's credentials JSON (discovery_key, discovery_key_id, user_id, device_id, access_token). */
    fun setCredentials(credentialsJson: String) {
        val credentials = try {
            JSONObject(credentialsJson)
        } catch (e: Exception) {
            throw IllegalArgumentException("decode credentials: ${e.message}")
        }
        val missing = listOf("discovery_key", "discovery_key_id", "user_id").filter { credentials.optString(it).isBlank() }
        require(missing.isEmpty()) { "credentials missing: ${missing.joinToString(",")}" }
        store.saveSecureData(
            KEY_DISCOVERY,
            JSONObject()
                .put("discovery_key_id", credentials.getString("discovery_key_id"))
                .put("discovery_key", credentials.getString("discovery_key"))
                .toString(),
        )
        credentials.optString("device_id").takeIf { it.isNotBlank() }?.let {
            deviceId = it
            store.saveSecureData(KEY_DEVICE_ID, it)
        }
        credentials.optString("access_token").takeIf { it.isNotBlank() }?.let {
            accessToken = it
            store.saveSecureData(KEY_TOKENS, JSONObject().put("access_token", it).toString())
        }
    }

    fun hasCredentials(): Boolean = credentials() != null

    /** The geo of the backend the last discovery connected to; empty before one has. */
    fun getConnectedGeo(): String = connectedGeo

    internal fun setConnectedGeo(geo: String) {
        connectedGeo = geo
    }

    internal fun credentials(): Credentials? {
        val discovery = parse(store.loadSecureData(KEY_DISCOVERY)) ?: return null
        val key = discovery.optString("discovery_key")
        val keyId = discovery.optString("discovery_key_id")
        val token = parse(store.loadSecureData(KEY_TOKENS))?.optString("access_token")?.takeIf { it.isNotBlank() }
            ?: accessToken
        if (key.isBlank() || keyId.isBlank() || token.isBlank()) return null
        val device = store.loadSecureData(KEY_DEVICE_ID)?.takeIf { it.isNotBlank() } ?: deviceId
        return Credentials(token, key, keyId, device)
    }

    private fun parse(raw: String?): JSONObject? =
        raw?.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }

    private companion object {
        const val KEY_TOKENS = "dradedex_tokens"
        const val KEY_DEVICE_ID = "dradedex_device_id"
        const val KEY_DISCOVERY = "dradedex_discovery_creds"
    }
}
