// Stand-in for the native tunnel library (libbox): a tunnel service built from one config. start
// opens the TUN through the platform and connects the route's final outbound in the background:
// for each load-balanced outbound it runs discovery (Discovery.kt) and reports each outcome in
// the log lines of a sing-box engine, until one connects. It forwards no packets.
package io.nekohasekai.libbox

import go.Seq
import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class BoxService internal constructor(
    private val config: EngineConfig,
    private val platform: PlatformInterface,
) {
    val refnum: Int = Seq.track(this)

    @Volatile
    private var authService: AuthService? = null

    @Volatile
    private var started = false

    @Volatile
    private var closed = false

    @Volatile
    private var paused = false

    /** Backend ("host:port") of each outbound that connected. */
    private val connected = ConcurrentHashMap<String, String>()

    private val basePath = Libbox.setupOptions?.basePath

    private val worker = Executors.newSingleThreadExecutor { Thread(it, "libbox-service").apply { isDaemon = true } }

    fun setAuthService(authService: AuthService) {
        this.authService = authService
    }

    fun start() {
        synchronized(this) {
            check(!closed) { "service closed" }
            check(!started) { "service already started" }
            val options = Libbox.setupOptions
            log(INFO, "[BoxService.Start] starting, final outbound ${config.finalTag}, working directory ${options?.workingPath.orEmpty()}, memory limit ${if (Libbox.memoryLimit) "on" else "off"}")
            config.tun?.let { tun ->
                val fd = try {
                    platform.openTun(tun)
                } catch (e: Exception) {
                    throw IOException("start inbound: open TUN interface: ${e.message}", e)
                }
                log(INFO, "inbound: TUN interface opened (fd $fd, mtu ${tun.mtu}, ${tun.addresses.joinToString()})")
            }
            started = true
        }
        worker.execute { connect("start") }
    }

    /**
     * Closing here only stops the worker and forgets the connected backends; the TUN descriptor
     * opened in start stays open, whereas sing-box closes its TUN inbound when the service closes.
     */
    fun close() {
        synchronized(this) {
            if (closed) return
            closed = true
        }
        worker.shutdownNow()
        connected.clear()
        log(INFO, "service: closed")
    }

    fun pause() {
        paused = true
        log(INFO, "service: paused")
    }

    fun wake() {
        if (!paused) return
        paused = false
        log(INFO, "service: resumed")
        if (started && connected.isEmpty()) schedule { connect("wake") }
    }

    fun needWIFIState(): Boolean = config.needWifiState

    /** Re-tests the members of urltest group [groupTag]; connects them when none is connected. */
    internal fun urlTest(groupTag: String) {
        val group = config.outbounds[groupTag]?.takeIf { it.type == "urltest" }
            ?: throw IllegalArgumentException("urltest group not found: $groupTag")
        check(started && !closed) { "service not started" }
        schedule {
            val members = config.lbOutbounds(group.tag).filter { connected.containsKey(it.tag) }
            if (members.isEmpty()) {
                connect("urltest ${group.tag}")
                return@schedule
            }
            members.forEach { member -> probe(group.tag, member.tag, connected[member.tag] ?: return@forEach) }
        }
    }

    private fun schedule(task: () -> Unit) {
        runCatching { worker.execute(task) }
    }

    private fun connect(reason: String) {
        if (closed || paused) return
        log(INFO, "[triggerEagerConnection] $reason: connecting outbound ${config.finalTag}")
        for (outbound in config.lbOutbounds(config.finalTag)) {
            if (closed || paused) return
            if (discover(outbound)) return
        }
    }

    /**
     * Runs discovery for [outbound]; true when it settled the connect: a backend connected, or the
     * load balancer refused the account (which the next outbound would hear too).
     */
    private fun discover(outbound: EngineConfig.Outbound): Boolean {
        val prefix = "outbound/${outbound.type}[${outbound.tag}]"
        val auth = authService
        val credentials = auth?.credentials()
        if (auth == null || credentials == null) {
            log(ERROR, "$prefix: LB discovery failed: discovery credentials not set (not_authenticated)")
            return true
        }
        // The outbound's own load balancers first, then the auth config's as fallback.
        val targets = outbound.lbDomains.map { it to outbound.discoveryPort } +
            auth.lbDomains.filter { it !in outbound.lbDomains }.map { it to auth.discoveryPort }
        var failure: String? = null
        for ((domain, port) in targets) {
            repeat(1 + outbound.discoveryRetries) {
                if (closed) return true
                log(INFO, "$prefix: performing initial discovery via LB $domain:$port (geo ${outbound.geo.ifEmpty { "auto" }})")
                when (val result = Discovery.request(domain, port, outbound.lbResolvedIp, outbound.type, outbound.geo, credentials)) {
                    is Discovery.Result.Found -> {
                        onFound(prefix, outbound, auth, result)
                        return true
                    }
                    is Discovery.Result.Refused -> {
                        onRefused(prefix, outbound, result)
                        return true
                    }
                    is Discovery.Result.Unreachable -> failure = describe(result.error, domain, port)
                }
            }
        }
        log(ERROR, "$prefix: LB discovery failed: failed to discover backend: $failure")
        return false
    }

    private fun onFound(prefix: String, outbound: EngineConfig.Outbound, auth: AuthService, found: Discovery.Result.Found) {
        auth.setConnectedGeo(found.geo)
        log(INFO, "$prefix: discovered backend: ${found.backend} (geo ${found.geo}, server ${found.serverId})")
        if (closed) return
        connected[outbound.tag] = found.backend
        val host = found.backend.substringBeforeLast(':')
        val ip = if (host.matches(IPV4)) " (IP: $host)" else ""
        log(INFO, "discovery: successfully connected via ${outbound.tag}, server ${found.serverId}")
        log(INFO, "$prefix: connected to backend: ${found.backend}$ip")
    }

    private fun onRefused(prefix: String, outbound: EngineConfig.Outbound, refused: Discovery.Result.Refused) {
        val code = refused.code
        when {
            code == "auth_failed" || refused.status == 401 && code != "user_banned" ->
                log(ERROR, "$prefix: LB discovery failed: HTTP ${refused.status} $code (unauthorized)")
            code == "geo_not_allowed" -> log(ERROR, "$prefix: LB discovery failed: HTTP ${refused.status} $code: no allowed geos")
            refused.status == 401 || refused.status == 403 -> {
                // Account refusals: the device count (active of limit) when the answer has it.
                val active = refused.body.optLong("active", refused.body.optLong("current", -1))
                val limit = refused.body.optLong("limit", -1)
                val counts = if (active >= 0 && limit >= 0) " active=$active limit=$limit" else ""
                log(ERROR, "outbound[${outbound.tag}]: LB rejected session: HTTP ${refused.status} $code$counts")
                runCatching {
                    platform.sendNotification(
                        Notification(NOTIFICATION_CHANNEL, refused.status, "VPN session refused", outbound.tag, code, ""),
                    )
                }
            }
            else -> log(ERROR, "$prefix: LB discovery failed: HTTP ${refused.status} $code")
        }
    }

    /** Times a TCP connect to the backend, as a urltest does. */
    private fun probe(groupTag: String, memberTag: String, backend: String) {
        val host = backend.substringBeforeLast(':')
        val port = backend.substringAfterLast(':').toIntOrNull() ?: return
        val begin = System.nanoTime()
        try {
            // sing-box's urltest times an HTTP request to the group's test URL, sent through the
            // member outbound; this stub times only a direct TCP connect to the backend address,
            // with a fixed 5-second limit.
            Socket().use { it.connect(InetSocketAddress(host, port), 5_000) }
            log(INFO, "outbound/urltest[$groupTag]: $memberTag = ${(System.nanoTime() - begin) / 1_000_000}ms")
        } catch (e: SocketTimeoutException) {
            log(ERROR, "outbound/urltest[$groupTag]: urltest $memberTag: context deadline exceeded")
        } catch (e: IOException) {
            log(ERROR, "outbound/urltest[$groupTag]: urltest $memberTag failed: ${e.message}")
        }
    }

    private fun describe(error: IOException, domain: String, port: Int): String = when (error) {
        is UnknownHostException -> "lookup $domain: no such host"
        is SocketTimeoutException -> "failed to dial LB $domain:$port: i/o timeout"
        is ConnectException -> "failed to dial LB $domain:$port: connection refused"
        else -> "failed to dial LB $domain:$port: ${error.message}"
    }

    private fun log(level: Int, message: String) {
        if (level < config.logLevel) return
        val time = if (config.logTimestamp) SimpleDateFormat("Z yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()) + " " else ""
        val line = "$time${EngineConfig.LEVELS[level].uppercase()} $message"
        // Only this engine's error-level lines reach the file set by Libbox.redirectStderr here,
        // whereas libbox's redirectStderr points the process's standard error at that file, so
        // anything the native code writes there lands in it.
        if (level >= ERROR) Libbox.writeStderr(line)
        CommandServer.log(line, basePath)
    }

    private companion object {
        const val INFO = 2
        const val ERROR = 4
        const val NOTIFICATION_CHANNEL = "engine"
        val IPV4 = Regex("\\d{1,3}(\\.\\d{1,3}){3}")
    }
}
