/*
 * Supplies the app's server list by turning each geo entry of a client config into a Server that
 * points at a load-balancer domain and a discovery port. getServers emits the in-memory list
 * first, then uses the unexpired stored config, else fetches the config from the API and saves it,
 * else the expired stored config. refreshServers asks the API first and only then tries the stored
 * configs, returning a Result. Both write the shared cachedServers state, which getServer reads
 * before falling back to them. Ping and best-server selection time a plain TCP connect to each
 * server's host and port.
 */
package pro.dradedex.app.data.repository

import android.content.SharedPreferences
import android.util.Log
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import io.nekohasekai.sfa.BuildConfig
import pro.dradedex.app.data.api.DradeDexApi
import pro.dradedex.app.data.api.models.GeoInfo
import pro.dradedex.app.data.local.SecureStorage
import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.domain.repository.ServerRepository

/**
 * Server repository implementation.
 *
 * FALLBACK CHAIN:
 * 1. client_config (PRIMARY) - cached in secure storage
 * 2. /v1/auth/config (EXPLICIT REQUEST) - Refresh from API
 * 3. Stale client_config - expired cache as offline fallback
 * 4. Error - No servers available
 */
class ServerRepositoryImpl @Inject constructor(
    private val api: DradeDexApi,
    private val secureStorage: SecureStorage,
    @Named("secure") private val prefs: SharedPreferences
) : ServerRepository {

    // Cache servers for instant display
    private val cachedServers = MutableStateFlow<List<Server>>(emptyList())

    /**
     * This may emit twice: first the in-memory list, then a freshly mapped one. A collector taking
     * only the first value, as getServer does, gets the in-memory list whenever it is non-empty.
     */
    override fun getServers(): Flow<List<Server>> = flow {
        // Emit cached servers immediately if available
        if (cachedServers.value.isNotEmpty()) {
            Log.d(TAG, "Emitting ${cachedServers.value.size} cached servers (instant)")
            emit(cachedServers.value)
        }

        // Get cached client_config
        val cachedConfig = secureStorage.getClientConfig()
        // These stored domains and port are the defaults used when a fresh or stale config carries
        // no lbDomains.
        val lbDomains = cachedConfig?.lbDomains ?: emptyList()
        val discoveryPort = cachedConfig?.discoveryPort ?: io.nekohasekai.sfa.BuildConfig.DISCOVERY_PORT

        // Check if we have a client_config with geos
        val hasValidConfig = cachedConfig?.availableGeos?.isNotEmpty() == true

        // A stored config with an empty geo list counts as missing, so the code falls through to
        // the API fetch.
        if (hasValidConfig) {
            Log.d(TAG, "PRIMARY: Using client_config with ${cachedConfig!!.availableGeos.size} geos")
            val servers = cachedConfig.availableGeos.map { geo ->
                geo.toServer(lbDomains, discoveryPort)
            }
            // The state is updated before emitting so that getServer can find these servers
            // without collecting the flow again.
            cachedServers.value = servers
            emit(servers)
            return@flow
        }

        // FALLBACK: No client_config - fetch from API
        Log.d(TAG, "FALLBACK: No cached client_config, fetching /v1/auth/config...")

        try {
            val config = api.getClientConfig()
            Log.d(TAG, "Got client config: ${config.availableGeos.size} geos")

            // Save for future use
            secureStorage.saveClientConfig(config)

            // A response with no geos is still saved above, but control then moves on to the stale
            // fallback.
            if (config.availableGeos.isNotEmpty()) {
                // If the response lists no domains, the previously stored ones are kept, so a
                // partial response does not clear the host.
                val freshDomains = config.lbDomains.ifEmpty { lbDomains }
                val freshPort = config.discoveryPort

                val servers = config.availableGeos.map { geo ->
                    geo.toServer(freshDomains, freshPort)
                }
                cachedServers.value = servers
                emit(servers)
                return@flow
            }
        } catch (e: Exception) {
            Log.w(TAG, "FALLBACK /v1/auth/config failed: ${e.message}")
        }

        // ALLOW STALE: serve expired client_config as offline fallback
        val staleConfig = secureStorage.getClientConfigAllowStale()
        // Expired configs are reached only after the API fetch threw or returned no geos.
        if (staleConfig?.availableGeos?.isNotEmpty() == true) {
            Log.w(TAG, "Using stale client_config with ${staleConfig.availableGeos.size} geos as offline fallback")
            val staleDomains = staleConfig.lbDomains.ifEmpty { lbDomains }
            val staleServers = staleConfig.availableGeos.map { geo ->
                geo.toServer(staleDomains, staleConfig.discoveryPort)
            }
            cachedServers.value = staleServers
            emit(staleServers)
            return@flow
        }

        // NO SERVERS AVAILABLE
        if (cachedServers.value.isEmpty()) {
            Log.w(TAG, "No servers available from any source")
            emit(emptyList())
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Unlike getServers, a successful API call wins here even when its geo list is empty: the
     * result is then a success with no servers, and cachedServers is cleared.
     */
    override suspend fun refreshServers(): Result<List<Server>> = withContext(Dispatchers.IO) {
        Log.d(TAG, "Force refreshing servers from API...")

        // Get cached client_config for fallback/in case API returns empty
        val cachedConfig = secureStorage.getClientConfig()
        val lbDomains = cachedConfig?.lbDomains ?: emptyList()
        val discoveryPort = cachedConfig?.discoveryPort ?: io.nekohasekai.sfa.BuildConfig.DISCOVERY_PORT

        // Try API refresh
        try {
            val config = api.getClientConfig()
            Log.d(TAG, "Refreshed from /v1/auth/config: ${config.availableGeos.size} geos")

            // Save fresh config
            secureStorage.saveClientConfig(config)

            val freshDomains = config.lbDomains.ifEmpty { lbDomains }
            val freshPort = config.discoveryPort

            val servers = config.availableGeos.map { geo ->
                geo.toServer(freshDomains, freshPort)
            }
            cachedServers.value = servers
            return@withContext Result.success(servers)
        } catch (e: Exception) {
            Log.w(TAG, "API refresh failed: ${e.message}, falling back to cache")
        }

        // FALLBACK: Use cached client_config if API call failed
        if (cachedConfig?.availableGeos?.isNotEmpty() == true) {
            Log.d(TAG, "Fallback to cached client_config: ${cachedConfig.availableGeos.size} geos")
            val servers = cachedConfig.availableGeos.map { geo ->
                geo.toServer(lbDomains, discoveryPort)
            }
            cachedServers.value = servers
            return@withContext Result.success(servers)
        }

        // ALLOW STALE: API failed, try expired client_config
        val staleConfig = secureStorage.getClientConfigAllowStale()
        if (staleConfig?.availableGeos?.isNotEmpty() == true) {
            Log.w(TAG, "Fallback to stale client_config: ${staleConfig.availableGeos.size} geos")
            val staleDomains = staleConfig.lbDomains.ifEmpty { lbDomains }
            val staleServers = staleConfig.availableGeos.map { geo ->
                geo.toServer(staleDomains, staleConfig.discoveryPort)
            }
            cachedServers.value = staleServers
            return@withContext Result.success(staleServers)
        }

        // NO SERVERS AVAILABLE
        Result.failure(Exception("No servers available"))
    }

    // Extension function to convert API GeoInfo to Server model
    private fun GeoInfo.toServer(lbDomains: List<String>, discoveryPort: Int): Server {
        // Host priority is a non-blank override, then the first config domain, then the first
        // comma-separated entry of LB_DOMAINS, trimmed; for example, with no config domains and
        // LB_DOMAINS "x, y", the host is "x".
        val effectiveLbDomain = BuildConfig.DEBUG_LB_OVERRIDE.ifBlank { null }
            ?: lbDomains.firstOrNull()
            ?: io.nekohasekai.sfa.BuildConfig.LB_DOMAINS.split(",").first().trim()

        // WARNING: DEBUG_LB_OVERRIDE is active!
        BuildConfig.DEBUG_LB_OVERRIDE.ifBlank { null }?.let {
            Log.w("ServerRepository", "[WARN] DEBUG_LB_OVERRIDE active: using $it instead of ${lbDomains.firstOrNull()}")
        }

        // For code "de" the id is "geo_de" and countryCode "DE"; premiumOnly is true for minTier 2
        // or higher. The protocol is read from preferences on every conversion, so a change to the
        // setting applies at the next mapping.
        return Server(
            id = "geo_$code",
            name = name,
            country = name,
            countryCode = code.uppercase(),
            city = name,
            host = effectiveLbDomain,
            port = discoveryPort,
            protocol = prefs.getString("setting_protocol", null) ?: "hysteria2-lb",
            load = 0.0f,
            online = true,
            premiumOnly = minTier >= 2,
            apiEmoji = emoji,
            minTier = minTier
        )
    }

    /**
     * Lookup goes from memory, to the first emission of getServers, to a forced network refresh.
     * When memory is non-empty but lacks the id, the second step returns that same list, so only
     * the refresh can find it.
     */
    override suspend fun getServer(serverId: String): Server? = withContext(Dispatchers.IO) {
        // Check cache first
        cachedServers.value.find { it.id == serverId }?.let { return@withContext it }

        // Check Flow cache
        val servers = runCatching { getServers().firstOrNull() }.getOrNull() ?: emptyList()
        servers.find { it.id == serverId }?.let { return@withContext it }

        // Force refresh
        refreshServers().getOrNull()?.find { it.id == serverId }
    }

    /**
     * The result is the connect time in milliseconds, or -1 on any exception, including the 5
     * second timeout. Host name resolution happens when the address is built after startTime, so
     * it is part of the measured time.
     */
    override suspend fun pingServer(server: Server): Int = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Pinging ${server.host}:${server.port}...")
            val startTime = System.currentTimeMillis()

            // TCP connect ping
            java.net.Socket().use { socket ->
                socket.connect(
                    java.net.InetSocketAddress(server.host, server.port),
                    5000 // 5 second timeout
                )
            }

            val latency = (System.currentTimeMillis() - startTime).toInt()
            Log.d(TAG, "Ping ${server.host}:${server.port} = ${latency}ms")
            latency
        } catch (e: Exception) {
            Log.w(TAG, "Ping ${server.host}:${server.port} failed: ${e.javaClass.simpleName}: ${e.message}")
            -1
        }
    }

    /**
     * Servers are pinged one after another, so a list of all unreachable hosts takes about 5
     * seconds per server. With duplicate ids, the later server's result overwrites the earlier
     * one.
     */
    override suspend fun pingAllServers(servers: List<Server>): Map<String, Int> = withContext(Dispatchers.IO) {
        servers.associate { server ->
            server.id to pingServer(server)
        }
    }

    /**
     * Elvis binds tighter than the comparison below, so a server is kept only when its ping is
     * above zero. For pings a=40, b=-1 and c=25, c is chosen; if every ping fails, the first
     * available server is returned anyway.
     */
    override suspend fun selectBestServer(servers: List<Server>): Server? {
        val availableServers = servers.filter { it.isAvailable }
        if (availableServers.isEmpty()) return null

        // Ping all servers
        val pings = pingAllServers(availableServers)

        // Filter out failed pings (-1) and find best
        val validServers = availableServers.filter { pings[it.id] ?: 0 > 0 }

        return validServers.minByOrNull { pings[it.id] ?: Int.MAX_VALUE }
            ?: availableServers.firstOrNull()
    }

    /**
     * A null id is passed to storage unchanged.
     */
    override fun saveSelectedServer(serverId: String?) {
        secureStorage.saveSelectedServerId(serverId)
    }

    override fun getSelectedServerId(): String? = secureStorage.getSelectedServerId()

    /**
     * Not implemented: server config is obtained via the Discovery protocol.
     */
    override suspend fun getServerConfig(serverId: String): Result<String> {
        // This always returns a failure, so callers must get configs elsewhere.
        Log.w("ServerRepository", "getServerConfig() called but not implemented - config comes from Discovery")
        return Result.failure(NotImplementedError("Server config is now obtained via Discovery Protocol"))
    }

    companion object {
        /**
         * Two log calls above use the same tag as a literal string rather than this constant.
         */
        private const val TAG = "ServerRepository"
    }
}
