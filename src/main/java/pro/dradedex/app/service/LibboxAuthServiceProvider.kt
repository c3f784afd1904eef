/*
 * Keeps one cached libbox AuthService, built from config and credentials in SecureStorage, and
 * decides when that instance can be reused, resynced in place or rebuilt. getAuthService requires
 * an access token, a discovery key and a key id. It reuses the cached instance only if the key id
 * and the lb_domains/discovery_port config JSON still match and the instance still reports
 * credentials. refreshCredentials pushes fresh credentials into the existing instance, but drops
 * it when the config has changed. The fields authService, cachedKeyId and cachedAuthConfigJson are
 * set and cleared together, so they always describe the same instance.
 */
package pro.dradedex.app.service

import android.util.Log
import io.nekohasekai.libbox.AuthService
import io.nekohasekai.libbox.Libbox
import io.sentry.android.core.SentryLogcatAdapter
import org.json.JSONArray
import org.json.JSONObject
import pro.dradedex.app.data.local.DeviceIdentity
import pro.dradedex.app.data.local.SecureStorage
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Libbox AuthService 提供者
 * 
 * 负责创建和管理 Libbox AuthService，用于发现协议 v2 认证。
 */
@Singleton
class LibboxAuthServiceProvider @Inject constructor(
    private val secureTokenStore: LibboxSecureTokenStore,
    private val secureStorage: SecureStorage,
    private val deviceIdentity: DeviceIdentity,
) {
    companion object {
        private const val TAG = "DradeDex.LibboxAuthProvider"
    }

    /**
     * Assigned only after a successful createAuthService call and cleared together with
     * cachedKeyId and cachedAuthConfigJson, so a null here means nothing is cached.
     */
    private var authService: AuthService? = null
    /**
     * Discovery key id the cached instance was created or last synced with; a mismatch with
     * SecureStorage shows the key has rotated.
     */
    private var cachedKeyId: String? = null

    /**
     * 缓存 createAuthService 时的 lb_domains + discovery_port JSON.
     *
     * 用于在每次 getAuthService() / refreshCredentials() 时检测自 AuthService 创建以来
     * lb_domains 或 discovery_port 是否发生变化; 变化时丢弃缓存实例, 下次调用
     * getAuthService() 时重建新的 AuthService.
     */
    private var cachedAuthConfigJson: String? = null

    /**
     * 获取 AuthService 实例
     * 
     * 如果 SecureStorage 中有完整凭证，会自动调用 setCredentials。
     */
    fun getAuthService(): AuthService? {
        Log.d(TAG, "getAuthService() called")
        
        // 1. 检查是否有有效的凭证和 Discovery Key
        if (!hasValidCredentials()) {
            SentryLogcatAdapter.w(TAG, "No valid discovery credentials, returning null")
            return null
        }
        
        // 2. 检查 discovery key 或配置是否变化
        val currentKeyId = secureStorage.getDiscoveryKeyId()
        // Built before the cache check so the same string both decides whether the cached instance
        // is stale and, on a rebuild, becomes the new instance's config and the cached value.
        val currentAuthConfigJson = buildAuthConfigJson()

        // Any one of three reasons discards the cached instance: a different key id, a different
        // config JSON, or hasCredentials() false. A null cached value skips that comparison. For
        // example, cached "k1" and stored "k2" clears the cache and falls through to creation.
        authService?.let { existing ->
            if (cachedKeyId != null && cachedKeyId != currentKeyId) {
                SentryLogcatAdapter.w(TAG, "[WARN] Discovery key changed! cached=$cachedKeyId, current=$currentKeyId")
                SentryLogcatAdapter.w(TAG, "  -> Invalidating cached AuthService to use new credentials")
                authService = null
                cachedKeyId = null
                cachedAuthConfigJson = null
                // Fallthrough to create new AuthService
            } else if (cachedAuthConfigJson != null && cachedAuthConfigJson != currentAuthConfigJson) {
                // lb_domains 或 discovery_port 自创建以来发生了变化, 需要重建 AuthService
                SentryLogcatAdapter.w(TAG, "[WARN] AuthService config changed — recreating with fresh lb_domains/discovery_port")
                authService = null
                cachedKeyId = null
                cachedAuthConfigJson = null
                // Fallthrough to create new AuthService
            } else if (!existing.hasCredentials()) {
                // 缓存实例的凭证为空，需要重建
                SentryLogcatAdapter.w(TAG, "[WARN] Cached AuthService has no credentials! Recreating...")
                authService = null
                cachedKeyId = null
                cachedAuthConfigJson = null
                // Fallthrough to create new AuthService
            } else {
                Log.d(TAG, "Returning cached AuthService (hasCredentials=true, keyId=$cachedKeyId)")
                return existing
            }
        }
        
        // 3. 创建新的 AuthService
        return try {
            Log.d(TAG, "Creating new AuthService...")
            // If createAuthService throws, the assignments below are skipped, so nothing stays
            // cached, null is returned and the next call tries again.
            authService = createAuthService(currentAuthConfigJson)
            cachedKeyId = currentKeyId
            cachedAuthConfigJson = currentAuthConfigJson
            Log.d(TAG, "  -> Cached with keyId=$cachedKeyId, config=$cachedAuthConfigJson")
            authService
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Failed to create AuthService", e)
            pro.dradedex.app.util.SentryReporter.captureException(e, "LibboxAuthServiceProvider")
            null
        }
    }

    private fun hasValidCredentials(): Boolean {
        // The discovery key and key id only need to be non-null here, while buildCredentialsJson
        // also rejects blank values and needs a user id, so passing this check does not guarantee
        // that credentials get set.
        val hasToken = !secureStorage.accessToken.value.isNullOrBlank()
        val hasKey = secureStorage.getDiscoveryKey() != null
        val hasKeyId = secureStorage.getDiscoveryKeyId() != null
        
        Log.d(TAG, "hasValidCredentials: token=$hasToken, discoveryKey=$hasKey, keyId=$hasKeyId")
        
        return hasToken && hasKey && hasKeyId
    }

    /**
     * The instance is returned even when no credentials JSON could be built or setCredentials
     * throws. It then reports hasCredentials() false, which the next getAuthService call treats as
     * a reason to rebuild.
     */
    private fun createAuthService(configJson: String): AuthService {
        Log.d(TAG, "Creating AuthService...")
        
        // 创建 AuthService，使用我们的 SecureTokenStore 实现
        val service = Libbox.newAuthServiceWithSecureStore(configJson, secureTokenStore)
        Log.i(TAG, "[OK] AuthService created successfully")
        
        // 设置凭证
        val credentialJson = buildCredentialsJson()
        // An empty string is how buildCredentialsJson signals missing data.
        if (credentialJson.isNotEmpty()) {
            Log.d(TAG, "Setting credentials via setCredentials()...")
            try {
                service.setCredentials(credentialJson)
                Log.i(TAG, "[OK] Credentials set successfully")
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "[FAIL] setCredentials() failed: ${e.message}", e)
                pro.dradedex.app.util.SentryReporter.captureException(e, "LibboxAuthServiceProvider")
                // 失败时仍返回已创建的 service
            }
        } else {
            SentryLogcatAdapter.w(TAG, "[WARN] No credentials to set (missing data in SecureStorage)")
        }
        
        // 验证凭证是否设置成功
        val hasCredentials = service.hasCredentials()
        Log.d(TAG, "  hasCredentials=$hasCredentials")
        
        if (!hasCredentials) {
            SentryLogcatAdapter.w(TAG, "[WARN] AuthService created but hasCredentials=false!")
        } else {
            Log.i(TAG, "[OK] Discovery credentials ready for V2 protocol")
        }
        
        return service
    }

    private fun buildCredentialsJson(): String {
        // 检查是否有 Discovery Key
        val discoveryKey = secureStorage.getDiscoveryKey()
        val discoveryKeyId = secureStorage.getDiscoveryKeyId()
        
        // The user id is stripped of a leading "user_", so "user_42" becomes "42" and an id
        // without the prefix passes unchanged.
        val userIdResource = secureStorage.getUser()?.id?.toString()
        // 去掉 user.id 的 "user_" 前缀
        val userId = userIdResource?.removePrefix("user_")
        
        // 获取 device_id
        val deviceId = secureStorage.getDeviceId()
        val deviceName = deviceIdentity.getDeviceName()
        val accessToken = secureStorage.accessToken.value
        
        // discovery_key、discovery_key_id 和 user_id 齐全时，构建完整的 credentials JSON
        if (!discoveryKey.isNullOrBlank() && !discoveryKeyId.isNullOrBlank() && !userId.isNullOrBlank()) {
            // Built only when the discovery key, key id and user id are all non-blank. A missing
            // device id or access token becomes an empty string instead of blocking the JSON, and
            // platform is always "android".
            return JSONObject().apply {
                put("user_id", userId)
                put("device_id", deviceId ?: "")
                put("device_name", deviceName)
                put("platform", "android")
                put("discovery_key", discoveryKey)
                put("discovery_key_id", discoveryKeyId)
                put("access_token", accessToken ?: "")
            }.toString()
        }
        
        SentryLogcatAdapter.w(TAG, "[WARN] Missing required credentials!")
        // An empty result means no usable credentials, and both callers check for it before
        // calling setCredentials.
        return ""
    }

    /**
     * 构建每次 createAuthService 时使用的 JSON 配置.
     *
     * lb_domains 优先级从高到低:
     *   1. gateway 模式 (secureStorage.isUseGateway()) 下且非空: clientConfig.gateway_domains
     *   2. clientConfig.lb_domains (非空时)
     *   3. 硬编码 fallback 域名.
     * discovery_port 取 clientConfig, 无 config 时为 32030.
     */
    private fun buildAuthConfigJson(): String {
        // 优先使用有效的 config，否则退回可能已过期的缓存 config
        val clientConfig: pro.dradedex.app.data.api.models.ClientConfig? =
            secureStorage.getClientConfig() ?: secureStorage.getClientConfigAllowStale()

        // Gateway domains take effect only with gateway mode on, a config present and a non-empty
        // list; an empty list is turned into null so the next fallback applies.
        val service: List<String>? = if (secureStorage.isUseGateway() && clientConfig != null) {
            clientConfig.gatewayDomains?.takeIf { it.isNotEmpty() }
        } else {
            null
        }
        if (service != null) {
            Log.i(TAG, "Gateway mode: using gateway_domains=$service as lb_domains")
        }

        // Fallback chain: the gateway list, then a non-empty config lbDomains, then the system
        // property (or its default) split on commas, trimmed and with blanks dropped. For example,
        // "a, ,b" gives ["a","b"].
        val domains: List<String> = service
            ?: clientConfig?.lbDomains?.takeIf { it.isNotEmpty() }
            ?: System.getProperty("dradedex.discovery_lb_domains", "lb.discovery-host.example").split(",").map { it.trim() }.filter { it.isNotEmpty() }

        // discovery_port 默认 32030
        val port = clientConfig?.discoveryPort ?: io.nekohasekai.sfa.BuildConfig.DISCOVERY_PORT

        // The string is compared as-is with cachedAuthConfigJson, so any change to the domains,
        // their order or the port makes the cached instance stale.
        return JSONObject().apply {
            put("lb_domains", JSONArray(domains))
            put("discovery_port", port)
        }.toString()
    }

    /**
     * 获取当前连接的节点 geo 信息
     * 
     * @return geo 字符串，如 "us", "tw-tpe2-4", "jp-nrt-6"；无实例或为空时返回 null
     */
    fun getConnectedGeo(): String? {
        // Reads only from the cached instance and never creates one. It returns null when nothing
        // is cached, when the geo is blank or when the call throws.
        return try {
            authService?.getConnectedGeo()?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            SentryLogcatAdapter.w(TAG, "getConnectedGeo() failed: ${e.message}")
            null
        }
    }

    /**
     * 清除缓存的 AuthService
     */
    fun invalidate() {
        // Clearing all three fields together makes the next getAuthService call build a fresh
        // instance.
        Log.d(TAG, "Invalidating AuthService (cachedKeyId=$cachedKeyId)")
        authService = null
        cachedKeyId = null
        cachedAuthConfigJson = null
    }

    /**
     * 在已有的 AuthService 上原地同步凭证（不重建实例）。
     *
     * 若 lb_domains / discovery_port 配置已变化，则 invalidate 并返回 false，
     * 由下次 getAuthService() 重建实例。
     *
     * @return true 表示已有 AuthService 并成功同步凭证；否则 false
     */
    fun refreshCredentials(): Boolean {
        // Unlike getAuthService, this never creates an instance and skips hasValidCredentials;
        // with nothing cached it just returns false.
        val existing = authService
        if (existing == null) {
            Log.d(TAG, "refreshCredentials: No running AuthService, skip")
            return false
        }

        val currentKeyId = secureStorage.getDiscoveryKeyId()

        // lb_domains / discovery_port 变化时无法原地同步, 必须 invalidate 让 getAuthService 下次重建实例。
        val currentAuthConfigJson = buildAuthConfigJson()
        // A config change cannot be applied to a live instance, so the cache is dropped and false
        // returned. The caller must go through getAuthService to get a rebuilt instance.
        if (cachedAuthConfigJson != null && cachedAuthConfigJson != currentAuthConfigJson) {
            SentryLogcatAdapter.w(TAG, "[SYNC] AuthService config changed — cached=$cachedAuthConfigJson, current=$currentAuthConfigJson")
            invalidate()
            return false
        }

        // A key change is only logged here. Unlike getAuthService, the existing instance is kept
        // and given the new credentials.
        if (cachedKeyId != currentKeyId) {
            Log.i(TAG, "[SYNC] Discovery key changed: $cachedKeyId -> $currentKeyId")
        } else {
            Log.d(TAG, "[SYNC] Syncing credentials (access_token may have changed, key_id=$currentKeyId)")
        }

        val credentialJson = buildCredentialsJson()
        if (credentialJson.isEmpty()) {
            SentryLogcatAdapter.e(TAG, "[FAIL] Cannot refresh - missing credentials")
            return false
        }

        // The cached key id and config advance only after setCredentials succeeds. If the key
        // moved from "k1" to "k2" and the call throws, cachedKeyId stays "k1", so the next
        // getAuthService sees the mismatch and rebuilds.
        return try {
            existing.setCredentials(credentialJson)
            cachedKeyId = currentKeyId
            cachedAuthConfigJson = currentAuthConfigJson
            Log.i(TAG, "[OK] AuthService credentials synced successfully")
            true
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "[FAIL] Failed to sync credentials: ${e.message}", e)
            pro.dradedex.app.util.SentryReporter.captureException(e, "LibboxAuthServiceProvider")
            false
        }
    }
}
