// Stand-in for the native tunnel library (libbox): reads and checks the tunnel config. The engine
// runs one TUN inbound and the outbound kinds below; it refuses a config it cannot run.
package io.nekohasekai.libbox

import org.json.JSONArray
import org.json.JSONObject

internal class EngineConfig private constructor(
    val logLevel: Int,
    val logTimestamp: Boolean,
    val tun: TunOptions?,
    val outbounds: Map<String, Outbound>,
    /** The outbound that traffic leaves by when no rule matches. */
    val finalTag: String,
    val needWifiState: Boolean,
) {
    class Outbound(
        val type: String,
        val tag: String,
        /** Children of a urltest group, in order. */
        val members: List<String>,
        val lbDomains: List<String>,
        val discoveryPort: Int,
        val discoveryRetries: Int,
        /** The pinned address of the load balancer, when the app resolved it. */
        val lbResolvedIp: String?,
        /** Requested geo; empty for automatic. */
        val geo: String,
    ) {
        val isLb get() = type in LB_TYPES
    }

    /** The load-balanced outbounds that [tag] leads to, in urltest order. */
    fun lbOutbounds(tag: String): List<Outbound> {
        val outbound = outbounds[tag] ?: return emptyList()
        return when {
            outbound.isLb -> listOf(outbound)
            outbound.type == "urltest" -> outbound.members.flatMap { lbOutbounds(it) }
            else -> emptyList()
        }
    }

    companion object {
        val LB_TYPES = setOf("hysteria2-lb", "vless-lb")
        /**
         * Any other outbound type is refused here, though sing-box itself accepts many more, such
         * as shadowsocks, vmess or trojan.
         */
        private val SUPPORTED_TYPES = LB_TYPES + setOf("urltest", "direct", "dns", "block")
        val LEVELS = listOf("trace", "debug", "info", "warn", "error", "fatal", "panic")
        private const val DEFAULT_TUN_ADDRESS = "10.233.0.1/30"
        private const val DEFAULT_MTU = 1500

        fun parse(content: String): EngineConfig {
            val root = try {
                JSONObject(content)
            } catch (e: Exception) {
                throw IllegalArgumentException("decode config: ${e.message}")
            }
            val log = root.optJSONObject("log") ?: JSONObject()
            val levelName = log.optString("level", "info").ifBlank { "info" }.lowercase()
            val level = LEVELS.indexOf(levelName)
            require(level >= 0) { "log: unknown level $levelName" }

            val outbounds = linkedMapOf<String, Outbound>()
            val outboundArray = root.optJSONArray("outbounds") ?: JSONArray()
            // An empty outbounds list is an error in this stub, while sing-box runs such a config
            // with a default direct outbound.
            require(outboundArray.length() > 0) { "missing outbounds" }
            for (index in 0 until outboundArray.length()) {
                val item = outboundArray.optJSONObject(index)
                    ?: throw IllegalArgumentException("outbounds[$index]: not an object")
                val outbound = parseOutbound(index, item)
                require(outbounds.put(outbound.tag, outbound) == null) { "duplicate outbound tag: ${outbound.tag}" }
            }
            outbounds.values.filter { it.type == "urltest" }.forEach { group ->
                require(group.members.isNotEmpty()) { "outbound/urltest[${group.tag}]: missing outbounds" }
                group.members.forEach { member ->
                    require(outbounds.containsKey(member)) { "outbound/urltest[${group.tag}]: outbound not found: $member" }
                }
            }

            val route = root.optJSONObject("route") ?: JSONObject()
            val finalTag = route.optString("final").ifBlank { outbounds.keys.first() }
            require(outbounds.containsKey(finalTag)) { "route: final outbound not found: $finalTag" }

            val inbounds = root.optJSONArray("inbounds") ?: JSONArray()
            require(inbounds.length() <= 1) { "inbounds: only one TUN inbound is supported" }
            // The single inbound is read as a TUN whatever its type field says, whereas sing-box
            // builds each inbound according to its type.
            val tun = inbounds.optJSONObject(0)?.let { parseTun(it) }

            val config = EngineConfig(
                logLevel = level,
                logTimestamp = log.optBoolean("timestamp", false),
                tun = tun,
                outbounds = outbounds,
                finalTag = finalTag,
                needWifiState = content.contains("\"wifi_ssid\"") || content.contains("\"wifi_bssid\""),
            )
            require(config.lbOutbounds(finalTag).isNotEmpty()) { "route: final outbound $finalTag leads to no load-balanced outbound" }
            return config
        }

        private fun parseOutbound(index: Int, item: JSONObject): Outbound {
            val type = item.optString("type")
            val tag = item.optString("tag")
            require(tag.isNotBlank()) { "outbounds[$index]: missing tag" }
            require(type in SUPPORTED_TYPES) { "outbounds[$index]: unsupported outbound type: $type" }
            val outbound = Outbound(
                type = type,
                tag = tag,
                members = strings(item.optJSONArray("outbounds")),
                lbDomains = strings(item.optJSONArray("lb_domains")),
                discoveryPort = item.optInt("discovery_port", 0),
                discoveryRetries = item.optInt("discovery_retries", 0).coerceIn(0, 5),
                lbResolvedIp = item.optString("lb_resolved_ip").ifBlank { null },
                geo = item.opt("") as? String ?: "",
            )
            if (outbound.isLb) {
                require(outbound.lbDomains.isNotEmpty()) { "outbound/$type[$tag]: missing lb_domains" }
                require(outbound.discoveryPort in 1..65535) { "outbound/$type[$tag]: invalid discovery_port ${item.opt("discovery_port")}" }
                require(item.optBoolean("auth_enabled", false)) { "outbound/$type[$tag]: auth_enabled is required" }
            }
            return outbound
        }

        private fun parseTun(inbound: JSONObject): TunOptions {
            // Addresses that are not valid CIDR are dropped silently here, where sing-box fails to
            // decode the config.
            val addresses = strings(inbound.optJSONArray("address")).filter { isCidr(it) }
            return TunOptions(
                addresses = addresses.ifEmpty { listOf(DEFAULT_TUN_ADDRESS) },
                mtu = inbound.optInt("mtu", DEFAULT_MTU),
                autoRoute = inbound.optBoolean("auto_route", false),
                excludePackages = strings(inbound.optJSONArray("exclude_package")),
            )
        }

        private fun isCidr(value: String): Boolean {
            val address = value.substringBefore('/')
            val prefix = value.substringAfter('/', "").toIntOrNull() ?: return false
            val ipv4 = address.split('.').let { parts -> parts.size == 4 && parts.all { it.toIntOrNull() in 0..255 } }
            return if (ipv4) prefix in 0..32 else address.contains(':') && prefix in 0..128
        }

        private fun strings(array: JSONArray?): List<String> =
            if (array == null) emptyList() else (0 until array.length()).map { array.optString(it).trim() }.filter { it.isNotEmpty() }
    }
}
