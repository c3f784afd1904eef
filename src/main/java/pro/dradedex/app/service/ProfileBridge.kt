package pro.dradedex.app.service

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import io.nekohasekai.sfa.database.Profile
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.database.TypedProfile
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import java.net.InetAddress
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import io.nekohasekai.sfa.BuildConfig
import pro.dradedex.app.api.ControlPlaneBypass
import pro.dradedex.app.data.api.models.BypassPolicyResponse
import pro.dradedex.app.data.api.models.ClientConfig
import pro.dradedex.app.data.api.models.VpnCredentials
import pro.dradedex.app.data.local.BypassPolicyStore
import pro.dradedex.app.data.local.SecureStorage
import pro.dradedex.app.domain.model.Plan
import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.e2e.E2eMode
import pro.dradedex.app.util.SentryReporter

/**
 * Bridge between the Android app and sing-box's ProfileManager.
 *
 * Key responsibilities:
 * - Generate sing-box config with our LB outbounds
 * - Manage profiles in sing-box's database
 * - Convert our models to sing-box format
 */
@Singleton
class ProfileBridge @Inject constructor(
    @ApplicationContext private val context: Context,
    private val json: Json,
    private val secureStorage: SecureStorage,
    @Named("secure") private val securePrefs: SharedPreferences,
    private val bypassPolicyStore: BypassPolicyStore,
) {
    init {
        Log.d(TAG, "ProfileBridge initialized")
    }

    companion object {
        private const val TAG = "DradeDex.ProfileBridge"

        /**
         * When true, the generated config forces the gVisor TUN stack.
         */
        @JvmStatic
        @Volatile
        var forceGvisorNextAttempt: Boolean = false

        /**
         * Profile name prefix used to identify our profiles.
         */
        private const val PROFILE_NAME_PREFIX = ""

        /**
         * Default probe URL for the urltest selector.
         */
        val DEFAULT_PROBE_URL = io.nekohasekai.sfa.BuildConfig.CHECK_IP_URL

        /** SharedPreferences key for the probe URL override. */
        const val PREF_PROBE_URL = ""

        /**
         * SharedPreferences kill-switch key for dual-protocol generation.
         * Absent means enabled; an explicit false disables dual-protocol
         * generation in [generateSingBoxConfig].
         */
        const val PREF_DUAL_PROTOCOL_ENABLED = "dradedex_dual_protocol_enabled"

        /** SharedPreferences file holding the dual-protocol and probe URL settings. */
        const val DUAL_PROTOCOL_PREFS = ""

        private val directDomainSuffixes: List<String> by lazy {
            BuildConfig.DIRECT_DOMAIN_SUFFIXES
                .split(",")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
        }

        @JvmStatic
        fun preferredTunStack(
            device: String? = Build.DEVICE,
            model: String? = Build.MODEL,
            forceGvisor: Boolean = false,
        ): String? {
            if (forceGvisor) return "gvisor"

            val normalizedDevice = device.orEmpty().lowercase()
            val normalizedModel = model.orEmpty().uppercase()

            if (normalizedDevice.contains("rosemary")) return "gvisor"
            if (normalizedDevice.contains("oneplus7") || normalizedDevice == "guacamoleb") {
                return "gvisor"
            }
            if (normalizedModel.startsWith("")) return "gvisor"
            return null
        }

        /**
         * Pick the deterministic pre-resolved address for the LB host.
         *
         * Returns the single distinct non-empty address, or null when there is
         * none or when DNS returned several distinct addresses; in that case
         * no IP is pinned and sing-box resolves the domain itself.
         */
        fun deterministicPreResolvedIp(addresses: Iterable<String>): String? {
            val candidates = addresses.map { it.trim() }.filter { it.isNotEmpty() }
            val distinct = candidates.distinct()
            return distinct.singleOrNull()
        }

        /**
         * Build additional direct domain suffixes from the resource bypass policy.
         *
         * Combines enabled presets (minus disabled presets) with custom domains
         * and locally added domains. Returns null when nothing is left, meaning
         * bypass rules should be omitted from the config entirely.
         */
        @JvmStatic
        fun buildBypassDomainSuffixes(policy: BypassPolicyResponse?, localExtras: Set<String> = emptySet()): List<String>? {
            if (policy == null) return if (localExtras.isEmpty()) null else localExtras.toList()

            val overrides = policy.userOverrides
            val enabledSet = overrides.enabledPresetIds.toSet()
            val disabledSet = overrides.disabledPresetIds.toSet()

            val domains = linkedSetOf<String>()

            // Add domains from enabled, non-disabled presets
            for (preset in policy.presets) {
                if (preset.id in enabledSet && preset.id !in disabledSet) {
                    domains.addAll(preset.domains.map { it.trim().lowercase().trimStart(*charArrayOf()) })
                }
            }

            // Add custom direct domains
            domains.addAll(overrides.customDomainsDirect.map { it.trim().lowercase().trimStart(*charArrayOf()) })

            // Add locally-added bypass domains
            domains.addAll(localExtras.map { it.trim().lowercase().trimStart(*charArrayOf()) })

            domains.removeAll(setOf(""))  // Remove empty
            return domains.toList().ifEmpty { null }
        }

        /**
         * Matches an LB outbound type in the generated config. Used to report
         * configs that came out without an LB outbound.
         */
        private val LB_OUTBOUND_TYPE_REGEX =
            Regex("\"type\"\\s*:\\s*\"(?:hysteria2-lb|vless-lb)\"")

        /** DNS resolution timeout in milliseconds. */
        private const val DNS_RESOLVE_TIMEOUT_MS = 2000L

        /** TTL in milliseconds for cached DNS resolutions. */
        private const val DNS_CACHE_TTL_MS = 5000L

        /**
         * Write text to a target file via a temporary file and a rename.
         * Falls back to a direct write if the rename fails; the temporary
         * file is deleted on error.
         */
        fun atomicWriteText(target: File, content: String) {
            val tmp = File(target.parent, "${target.name}.tmp")
            try {
                tmp.writeText(content)
                if (!tmp.renameTo(target)) {
                    SentryLogcatAdapter.w(TAG, "Atomic rename failed for ${target.name}, falling back to direct write")
                    target.writeText(content)
                }
            } catch (e: Exception) {
                tmp.delete()
                throw e
            }
        }

        /**
         * Build the `urltest` selector outbound tagged `proxy` with the
         * primary child first and the optional secondary child after it.
         */
        @JvmStatic
        fun buildUrlTestSelectorJson(
            probeURL: String = DEFAULT_PROBE_URL,
            primaryTag: String = "proxy-hy2",
            secondaryTag: String? = "proxy-vless",
        ): JsonObject = buildJsonObject {
            put("type", "urltest")
            put("tag", "proxy")
            putJsonArray("outbounds") {
                add(primaryTag)
                if (secondaryTag != null) {
                    add(secondaryTag)
                }
            }
            put("url", probeURL)
            put("interval", "")
            put("tolerance", 150)
            put("idle_timeout", "")
            put("interrupt_exist_connections", false)
        }
    }

    /** Per-domain DNS cache: domain -> (resolvedIp, timestampMs) */
    private val dnsCache = ConcurrentHashMap<String, Pair<String, Long>>()

    /** Clear the DNS cache. */
    fun clearCaches() {
        val size = dnsCache.size
        dnsCache.clear()
        Log.d(TAG, "Cleared DNS cache ($size entries)")
    }

    /**
     * Resolve whether dual-protocol mode is enabled.
     *
     * An explicit LB protocol selection disables it. Otherwise the
     * [PREF_DUAL_PROTOCOL_ENABLED] kill-switch decides; when the key is
     * absent, dual-protocol is enabled.
     */
    internal fun dualProtocolEnabled(): Boolean {
        val protocolPref = securePrefs.getString("setting_protocol", null).orEmpty()
        if (protocolPref == "hysteria2-lb" || protocolPref == "vless-lb") {
            return false
        }
        val prefs = context.getSharedPreferences(DUAL_PROTOCOL_PREFS, Context.MODE_PRIVATE)
        if (!prefs.contains(PREF_DUAL_PROTOCOL_ENABLED)) return true
        return prefs.getBoolean(PREF_DUAL_PROTOCOL_ENABLED, true)
    }

    /**
     * Resolve the urltest probe URL: the SharedPreferences override if it is
     * set and not blank, otherwise [DEFAULT_PROBE_URL].
     */
    internal fun probeURL(): String {
        val override = context.getSharedPreferences(DUAL_PROTOCOL_PREFS, Context.MODE_PRIVATE)
            .getString(PREF_PROBE_URL, null)
        return if (override.isNullOrBlank()) DEFAULT_PROBE_URL else override
    }

    /**
     * Build the default `urltest` selector outbound with the current probe URL.
     */
    internal fun buildUrlTestSelector(): JsonObject = buildUrlTestSelectorJson(probeURL())

    /**
     * Pre-resolve hostname to a single IP, cached for [DNS_CACHE_TTL_MS].
     *
     * Returns null on failure, on timeout, or when DNS returns several
     * distinct addresses; sing-box then resolves the hostname itself.
     */
    private suspend fun preResolveHostname(hostname: String): String? {
        // Fast path: serve from cache if TTL hasn't expired
        val cached = dnsCache[hostname]
        if (cached != null && (System.currentTimeMillis() - cached.second) < DNS_CACHE_TTL_MS) {
            Log.d(TAG, "[OK] DNS cache hit: $hostname -> ${cached.first}")
            return cached.first
        }

        return try {
            val addresses = withTimeoutOrNull(DNS_RESOLVE_TIMEOUT_MS) {
                withContext(Dispatchers.IO) {
                    InetAddress.getAllByName(hostname).mapNotNull { it.hostAddress }
                }
            }

            if (addresses == null) {
                SentryLogcatAdapter.w(TAG, "[WARN] DNS resolution timed out for $hostname")
                return null
            }

            val pinnedAddress = deterministicPreResolvedIp(addresses)
            if (pinnedAddress != null) {
                dnsCache[hostname] = pinnedAddress to System.currentTimeMillis()
                Log.i(TAG, "[OK] Pre-resolved $hostname -> $pinnedAddress")
                pinnedAddress
            } else if (addresses.any { it.isNotBlank() }) {
                Log.i(TAG, "Skipping pre-resolved LB IP for $hostname: DNS returned multiple addresses ${addresses.distinct()}")
                null
            } else {
                SentryLogcatAdapter.w(TAG, "[WARN] Could not extract IP from DNS result for $hostname")
                null
            }
        } catch (e: CancellationException) {
            throw e // Never swallow cancellation
        } catch (e: Exception) {
            SentryLogcatAdapter.w(TAG, "[WARN] Failed to pre-resolve $hostname: ${e.message}")
            null
        }
    }

    // ========================================================================
    // Profile Management
    // ========================================================================

    /** Directory for storing config JSON files. */
    private val configDirectory: File by lazy {
        File(context.filesDir, "configs").also { dir ->
            dir.mkdirs()
            Log.d(TAG, "Config directory: ${dir.absolutePath}")
        }
    }

    /**
     * Find and delete any existing profiles created by this app.
     */
    suspend fun clearAllProfiles() {
        ProfileManager.list()
            .filter { it.name.startsWith(PROFILE_NAME_PREFIX) }
            .forEach { profile ->
                ProfileManager.delete(profile)
            }
    }

    /**
     * Get the currently active profile.
     */
    suspend fun getActiveProfile(): Profile? {
        return ProfileManager.list()
            .firstOrNull { it.name.startsWith(PROFILE_NAME_PREFIX) }
    }

    /**
     * Create or update a profile with the given server and credentials.
     *
     * @param server The selected Server
     * @param credentials Credentials from API
     * @param gatewayDomains Optional list of LB domains for gateway mode (injected into lb_domains)
     * @return Profile ID
     */
    suspend fun createOrUpdateProfile(
        server: Server,
        credentials: VpnCredentials,
        isAutoGeo: Boolean = false,
        gatewayDomains: List<String>? = null,
    ): Long {
        Log.d(TAG, "createOrUpdateProfile: server=${server.name}${""}${server.id}${""}$isAutoGeo, gateway=${gatewayDomains != null}")
        val expectedName = "$PROFILE_NAME_PREFIX${server.id}"
        val configJson = generateSingBoxConfig(server, credentials, isAutoGeo, gatewayDomains)
        Log.d(TAG, "Generated config (${configJson.length} chars)")
        if (BuildConfig.DEBUG) {
            configJson.chunked(200).forEach { chunk ->
                Log.d(TAG, "config: $chunk")
            }
        }

        val existingProfile = ProfileManager.list().find { it.name == expectedName }

        return if (existingProfile != null) {
            Log.d(TAG, "Updating existing profile: id=${existingProfile.id}")
            val configFile = File(existingProfile.typed.path)
            atomicWriteText(configFile, configJson)
            Settings.selectedProfile = existingProfile.id
            existingProfile.id
        } else {
            Log.d(TAG, "Creating new profile: name=$expectedName")
            val order = ProfileManager.nextOrder()
            val profileId = ProfileManager.nextFileID()
            val configFile = File(configDirectory, "$profileId.json")
            atomicWriteText(configFile, configJson)
            Log.d(TAG, "Config file created: ${configFile.absolutePath}")

            val typedProfile = TypedProfile().apply {
                type = TypedProfile.Type.Local
                path = configFile.path
            }
            val newProfile = Profile(
                order = order,
                name = expectedName,
                typed = typedProfile,
            )
            val created = ProfileManager.create(newProfile)
            Log.d(TAG, "Profile created with id=${created.id}")
            Settings.selectedProfile = created.id
            created.id
        }
    }

    // ========================================================================
    // Config Generation
    // ========================================================================

    /**
     * Generate sing-box config JSON with our LB outbound.
     *
     * @param gatewayDomains Optional list of LB domains for gateway mode.
     *                       If provided, these replace the outbound's lb_domains.
     */
    suspend fun generateSingBoxConfig(
        server: Server,
        credentials: VpnCredentials,
        isAutoGeo: Boolean = false,
        gatewayDomains: List<String>? = null,
    ): String {
        // Pre-resolve the LB intake host to an IP, only for LB protocols.
        val lbIntakeHost = gatewayDomains?.firstOrNull() ?: server.host
        val preResolvedIp = if (server.protocol == "hysteria2-lb" || server.protocol == "vless-lb") {
            preResolveHostname(lbIntakeHost)
        } else {
            null
        }

        if (gatewayDomains != null) {
            Log.i(TAG, "🔀 Gateway mode: lb_domains=$gatewayDomains, original LB=${server.host}")
        }
        Log.d(TAG, "DNS config: using local system resolver for direct DNS")
        Log.d(TAG, "Direct domain suffixes: ${directDomainSuffixes.joinToString(",")}")
        if (preResolvedIp != null) {
            Log.d(TAG, "$preResolvedIp")
        }

        val config = buildJsonObject {
            // Log configuration
            putJsonObject("log") {
                put("level", E2eMode.singBoxLogLevel())
                put("timestamp", true)
            }

            // DNS configuration
            putJsonObject("dns") {
                putJsonArray("servers") {
                    // Main DNS via VPN tunnel
                    add(
                        buildJsonObject {
                            put("tag", "proxy-dns")
                            put("type", "udp")
                            put("server", "1.1.1.1")
                            put("server_port", 53)
                            put("detour", "proxy")
                        },
                    )
                    // Google DNS via VPN tunnel
                    add(
                        buildJsonObject {
                            put("tag", "proxy-dns-google")
                            put("type", "udp")
                            put("server", "8.8.8.8")
                            put("server_port", 53)
                            put("detour", "proxy")
                        },
                    )
                    // Quad9 DNS via VPN tunnel
                    add(
                        buildJsonObject {
                            put("tag", "proxy-dns-quad9")
                            put("type", "udp")
                            put("server", "9.9.9.9")
                            put("server_port", 53)
                            put("detour", "proxy")
                        },
                    )
                    // Direct DNS: type "local" uses the platform resolver, so the
                    // query is not sent through the VPN tunnel.
                    add(
                        buildJsonObject {
                            put("tag", "direct-dns")
                            put("type", "local")
                        },
                    )
                }
                // DNS rules
                putJsonArray("rules") {
                    // Direct domain suffixes → direct DNS
                    add(
                        buildJsonObject {
                            putJsonArray("domain_suffix") {
                                directDomainSuffixes.forEach { add(it) }
                            }
                            put("server", "direct-dns")
                        },
                    )
                    if (bypassPolicyStore.enabled.value) {
                        val bypassDomains = buildBypassDomainSuffixes(
                            bypassPolicyStore.policy.value,
                            bypassPolicyStore.localDomains.value,
                        )
                        if (bypassDomains != null) {
                            add(
                                buildJsonObject {
                                    putJsonArray("domain_suffix") {
                                        bypassDomains.forEach { add(it) }
                                    }
                                    put("server", "direct-dns")
                                },
                            )
                        }
                    }
                    // Route Google domains through Google DNS
                    add(
                        buildJsonObject {
                            putJsonArray("domain_suffix") {
                                add("google.com")
                                add("googleapis.com")
                                add("gstatic.com")
                                add("firebaseio.com")
                                add("firebaseinstallations.googleapis.com")
                                add("firebaselogging-pa.googleapis.com")
                                add("firebaseremoteconfig.googleapis.com")
                                add("crashlytics.com")
                                add("firebase.com")
                                add("appspot.com")
                                add("doubleclick.net")
                                add("googleusercontent.com")
                            }
                            put("server", "proxy-dns-google")
                        },
                    )
                }
                put("final", "proxy-dns")
                put("strategy", "prefer_ipv4")
            }

            // Inbounds
            putJsonArray("inbounds") {
                // VPN inbound
                add(
                    buildJsonObject {
                        put("type", "")
                        put("tag", "")
                        putJsonArray("address") {
                            add("")
                            add("")
                        }
                        put("", BuildConfig.TUN_MTU)
                        put("auto_route", true)
                        // The E2E override takes precedence over the device-based choice
                        val tunStackOverride = E2eMode.tunStackOverride()
                        val tunStack = tunStackOverride
                            ?: preferredTunStack(forceGvisor = forceGvisorNextAttempt)
                        if (tunStack != null) {
                            put("stack", tunStack)
                        }
                        putJsonArray("exclude_package") {
                            ControlPlaneBypass.selfExcludePackages(context.packageName).forEach { pkg ->
                                add(pkg)
                            }
                        }
                        // Sniff enabled, destination not overridden
                        put("sniff", true)
                        put("sniff_override_destination", false)
                    },
                )
            }

            // Outbound shape:
            //
            //   1. LB-capable server with dual-protocol enabled → urltest
            //      selector over `proxy-hy2` (first) and `proxy-vless`, plus
            //      both LB outbounds.
            //   2. LB-capable server with an explicit LB preference
            //      (`hysteria2-lb` / `vless-lb`) → single-child urltest
            //      selector + that one LB outbound, no fallback.
            //   3. Otherwise → single-child urltest selector + the outbound
            //      built from `server.protocol`.
            val protocolPref = securePrefs.getString("setting_protocol", null) ?: ""
            val isExplicitLbProtocol =
                protocolPref == "hysteria2-lb" || protocolPref == "vless-lb"

            val protocolIsLb = server.protocol == "hysteria2-lb" ||
                server.protocol == "vless-lb" ||
                server.protocol == "auto" ||
                server.protocol == "hysteria2" ||
                server.protocol == "vless"
            val allowDualProtocol = protocolIsLb && dualProtocolEnabled()

            putJsonArray("outbounds") {
                when {
                    // (1) Dual-protocol: urltest with hy2 first + both LB outbounds.
                    allowDualProtocol -> {
                        Log.i(TAG, "PROTOCOL mode=AUTO: emitting urltest(hy2-first) + hy2-lb + vless-lb")

                        add(buildUrlTestSelector())

                        add(buildHysteria2Outbound(
                            server.copy(protocol = "hysteria2-lb"),
                            credentials,
                            preResolvedIp,
                            isAutoGeo,
                            gatewayDomains,
                            tag = "proxy-hy2",
                        ))

                        add(buildVlessLbOutbound(
                            server.copy(protocol = "vless-lb"),
                            credentials,
                            preResolvedIp,
                            isAutoGeo,
                            gatewayDomains,
                            tag = "proxy-vless",
                        ))
                    }
                    // (2) Explicit LB: urltest selector wrapping exactly
                    // one LB child. No fallback.
                    protocolIsLb && isExplicitLbProtocol -> {
                        val singleTag = if (protocolPref == "vless-lb") {
                            "proxy-vless"
                        } else {
                            "proxy-hy2"
                        }
                        Log.i(TAG, "PROTOCOL mode=EXPLICIT($protocolPref): single-child urltest($singleTag), no fallback")

                        add(buildUrlTestSelectorJson(
                            probeURL = probeURL(),
                            primaryTag = singleTag,
                            secondaryTag = null,
                        ))

                        if (protocolPref == "vless-lb") {
                            add(buildVlessLbOutbound(
                                server.copy(protocol = "vless-lb"),
                                credentials,
                                preResolvedIp,
                                isAutoGeo,
                                gatewayDomains,
                                tag = singleTag,
                            ))
                        } else {
                            add(buildHysteria2Outbound(
                                server.copy(protocol = "hysteria2-lb"),
                                credentials,
                                preResolvedIp,
                                isAutoGeo,
                                gatewayDomains,
                                tag = singleTag,
                            ))
                        }
                    }
                    // (3) Single child built from `server.protocol`.
                    else -> {
                        val resolvedProtocol = server.protocol
                        val singleTag = when (resolvedProtocol) {
                            "vless", "vless-lb" -> "proxy-vless"
                            else -> "proxy-hy2"
                        }
                        Log.i(TAG, "PROTOCOL mode=SINGLE(${server.protocol}): single-child urltest($singleTag)")

                        add(buildUrlTestSelectorJson(
                            probeURL = probeURL(),
                            primaryTag = singleTag,
                            secondaryTag = null,
                        ))

                        add(buildProxyOutbound(
                            server,
                            credentials,
                            preResolvedIp,
                            isAutoGeo,
                            gatewayDomains,
                            tag = singleTag,
                        ))
                    }
                }

                // Direct outbound
                add(
                    buildJsonObject {
                        put("type", "direct")
                        put("tag", "direct")
                    },
                )
                // DNS outbound
                add(
                    buildJsonObject {
                        put("type", "dns")
                        put("tag", "dns-out")
                    },
                )
            }

            // Route configuration
            putJsonObject("route") {
                putJsonArray("rules") {
                    // Sniff rule - first rule to capture metadata (domain, protocol)
                    add(
                        buildJsonObject {
                            put("action", "sniff")
                        },
                    )
                    // Direct domain suffixes → direct (bypass VPN tunnel)
                    add(
                        buildJsonObject {
                            putJsonArray("domain_suffix") {
                                directDomainSuffixes.forEach { add(it) }
                            }
                            put("outbound", "direct")
                        },
                    )
                    // Server host → direct (bypass VPN tunnel)
                    if (server.host.isNotEmpty()) {
                        add(
                            buildJsonObject {
                                putJsonArray("domain") {
                                    add(server.host)
                                }
                                put("outbound", "direct")
                            },
                        )
                    }
                    if (bypassPolicyStore.enabled.value) {
                        val bypassDomains = buildBypassDomainSuffixes(
                            bypassPolicyStore.policy.value,
                            bypassPolicyStore.localDomains.value,
                        )
                        if (bypassDomains != null) {
                            add(
                                buildJsonObject {
                                    putJsonArray("domain_suffix") {
                                        bypassDomains.forEach { add(it) }
                                    }
                                    put("outbound", "direct")
                                },
                            )
                        }
                    }
                    // Hijack DNS queries
                    add(
                        buildJsonObject {
                            put("protocol", "dns")
                            put("action", "hijack-dns")
                        },
                    )
                    // IP ranges → direct (bypass VPN tunnel)
                    add(
                        buildJsonObject {
                            putJsonArray("ip_cidr") {
                                add("")
                                add("")
                                add("")
                                add("")
                            }
                            put("outbound", "direct")
                        },
                    )
                }
                // Default route through proxy (LB)
                put("final", "proxy")
                put("auto_detect_interface", true)
                // Resolve outbound dial hostnames via the direct (local) DNS server.
                putJsonObject("default_domain_resolver") {
                    put("server", "direct-dns")
                }
            }
        }

        val configString = config.toString()

        // Safety net: the emitted config should always contain a `hysteria2-lb`
        // or `vless-lb` outbound. If not, log and report it; the config is
        // still returned.
        if (!LB_OUTBOUND_TYPE_REGEX.containsMatchIn(configString)) {
            val msg = "ProfileBridge generated config without LB outbound (server.protocol='${server.protocol}', coerce path bypassed). This indicates a regression in buildProxyOutbound."
            SentryLogcatAdapter.e(TAG, msg)
            SentryReporter.captureMessage(
                msg,
                "ProfileBridge",
                mapOf(
                    "server.protocol" to (server.protocol ?: "null"),
                    "server.id" to server.id.toString(),
                    "" to isAutoGeo.toString(),
                    "config.length" to configString.length.toString(),
                ),
            )
        }

        return configString
    }

    /**
     * Build proxy outbound based on server protocol, coerced to an LB protocol.
     *
     * @param tag Outbound tag (default: "proxy")
     */
    private fun buildProxyOutbound(
        server: Server,
        credentials: VpnCredentials,
        preResolvedLbIp: String? = null,
        isAutoGeo: Boolean = false,
        gatewayDomains: List<String>? = null,
        tag: String = "proxy",
    ): JsonObject = when (server.protocol) {
        "hysteria2-lb", "vless-lb" -> server.protocol
        // auto / hysteria2 are coerced to hysteria2-lb (mobile LB invariant).
        "auto", "hysteria2" -> {
            if (server.protocol != "hysteria2-lb") {
                Log.i(TAG, "Protocol '${server.protocol}' coerced to 'hysteria2-lb' (mobile LB invariant)")
            }
            "hysteria2-lb"
        }
        // vless is coerced to vless-lb (mobile LB invariant).
        "vless" -> {
            Log.i(TAG, "Protocol 'vless' coerced to 'vless-lb' (mobile LB invariant)")
            "vless-lb"
        }
        else -> {
            SentryLogcatAdapter.w(TAG, "Unknown protocol '${server.protocol}', defaulting to hysteria2-lb")
            "hysteria2-lb"
        }
    }.let { coerced ->
        // Only rewrite when we actually coerced.
        val coercedServer = if (coerced != server.protocol) server.copy(protocol = coerced) else server
        when (coercedServer.protocol) {
            "hysteria2-lb" -> buildHysteria2Outbound(coercedServer, credentials, preResolvedLbIp, isAutoGeo, gatewayDomains, tag)
            "vless-lb" -> buildVlessLbOutbound(coercedServer, credentials, preResolvedLbIp, isAutoGeo, gatewayDomains, tag)
            else -> {
                // Unreachable: the coercion above always yields an LB protocol.
                // If we somehow land here, fall back to the Hysteria2-LB builder.
                SentryLogcatAdapter.e(TAG, "BUG: coerce() produced non-LB protocol '${coercedServer.protocol}' — forcing hysteria2-lb")
                buildHysteria2Outbound(coercedServer.copy(protocol = "hysteria2-lb"), credentials, preResolvedLbIp, isAutoGeo, gatewayDomains, tag)
            }
        }
    }

    /**
     * Build Hysteria2 outbound (LB with discovery, or direct single server).
     *
     * @param tag Outbound tag (default: "proxy")
     */
    private fun buildHysteria2Outbound(
        server: Server,
        credentials: VpnCredentials,
        preResolvedLbIp: String? = null,
        isAutoGeo: Boolean = false,
        gatewayDomains: List<String>? = null,
        tag: String = "proxy",
    ): JsonObject {
        val isLb = server.protocol == "hysteria2-lb"
        val discoveryCredentials = if (isLb) {
            requireLbDiscoveryCredentials(credentials, "hysteria2-lb")
        } else {
            null
        }

        return buildJsonObject {
            put("type", if (!isLb) "hysteria2" else "hysteria2-lb")
            put("tag", tag)

            if (isLb) {
                // LB mode: Hysteria2-LB outbound with multi-domain + GEO
                val domains = if (gatewayDomains.isNullOrEmpty()) null else gatewayDomains
                putJsonArray("lb_domains") {
                    if (domains != null) {
                        domains.forEach { add(it) }
                    } else {
                        add(server.host)
                    }
                }
                put("discovery_port", server.port)

                put("auth_enabled", true)

                // GEO selection
                val user = secureStorage.getUser()
                val plan = user?.plan ?: Plan.FREE
                val geoValue = if (plan == Plan.FREE || isAutoGeo) {
                    ""  // FREE or auto-GEO: always auto
                } else {
                    GeoResolver.normalizeToCanonicalGeo(server.countryCode) ?: ""
                }
                if (geoValue.isNotEmpty()) {
                    put("", geoValue)
                    Log.i(TAG, "\uD83C\uDF0D GEO in Discovery: $geoValue (plan=$plan)")
                } else {
                    put("", "")  // Empty = Auto-GEO
                    Log.i(TAG, "\uD83C\uDF0D GEO in Discovery: auto (plan=$plan)")
                }

                // Pass pre-resolved LB IP to sing-box
                if (preResolvedLbIp != null) {
                    put("lb_resolved_ip", preResolvedLbIp)
                    Log.i(TAG, "Using pre-resolved LB IP: $preResolvedLbIp")
                }

                // Discovery settings
                put("discovery_magic", "")
                put("discovery_timeout", "")
                put("discovery_retries", 0)
                put("username", discoveryCredentials!!.username)
                put("discovery_key", discoveryCredentials.discoveryKey)
                put("discovery_key_id", discoveryCredentials.discoveryKeyId)

                // Reconnect settings
                put("reconnect_interval", "")
                put("max_reconnect_delay", "")
            } else {
                // Direct mode: Hysteria2-Direct outbound
                put("server", server.host)
                put("server_port", server.port)
            }

            // Hysteria2 auth password
            put("password", credentials.password)

            put("", 1000)
            put("", 1000)

            // Salamander obfuscation (LB mode only)
            if (isLb) {
                credentials.obfsPassword?.let { obfs ->
                    putJsonObject("") {
                        put("type", "salamander")
                        put("password", obfs)
                    }
                }
            }

            // TLS
            putJsonObject("tls") {
                put("enabled", true)
                if (!isLb) {
                    put("server_name", server.host)
                }
                put("insecure", false)
                if (isLb) {
                    putJsonArray("alpn") {
                        add("")
                    }
                }
            }
        }
    }

    /**
     * Build VLESS-LB outbound.
     *
     * @param tag Outbound tag (default: "proxy")
     */
    private fun buildVlessLbOutbound(
        server: Server,
        credentials: VpnCredentials,
        preResolvedLbIp: String? = null,
        isAutoGeo: Boolean = false,
        gatewayDomains: List<String>? = null,
        tag: String = "proxy",
    ): JsonObject {
        val discoveryCredentials = requireLbDiscoveryCredentials(credentials, "vless-lb")
        val clientConfig = currentClientConfigOrStale()
        val vlessFingerprint = normalizedVlessFingerprint(clientConfig?.vlessFingerprint)
        val vlessFlow = clientConfig?.vlessFlow.orEmpty()
        val vlessTransportType = normalizedVlessTransportType(clientConfig?.vlessTransportType)
        val vlessTransportPath = normalizedVlessTransportPath(clientConfig?.vlessTransportPath)

        if (BuildConfig.DEBUG) {
            val configSource = if (clientConfig != null) "client_config" else "default"
            val rawFingerprint = clientConfig?.vlessFingerprint?.let { if (it.isBlank()) "<empty>" else it } ?: "<none>"
            val showFlow = if (vlessFlow.isEmpty()) "<empty>" else vlessFlow
            val rawTransportType = clientConfig?.vlessTransportType?.let { if (it.isBlank()) "<empty>" else it } ?: "<none>"
            val normalizedTransportType = if (vlessTransportType.isEmpty()) "<empty>" else vlessTransportType
            val rawTransportPath = clientConfig?.vlessTransportPath?.let { if (it.isBlank()) "<empty>" else it } ?: "<none>"
            Log.i(
                TAG,
                "VLESS runtime (vless-lb): source=$configSource, fingerprint_raw=$rawFingerprint, fingerprint=$vlessFingerprint, flow=$showFlow, transport_type_raw=$rawTransportType, transport_type=$normalizedTransportType, transport_path_raw=$rawTransportPath, transport_path=$vlessTransportPath",
            )
        }

        return buildJsonObject {
            put("type", "vless-lb")
            put("tag", tag)

            // Multi-domain + GEO for VLESS-LB
            val domains = if (gatewayDomains.isNullOrEmpty()) null else gatewayDomains
            putJsonArray("lb_domains") {
                if (domains != null) {
                    domains.forEach { add(it) }
                } else {
                    add(server.host)
                }
            }
            put("discovery_port", server.port)

            put("auth_enabled", true)

            // GEO selection
            val user = secureStorage.getUser()
            val plan = user?.plan ?: Plan.FREE
            val geoValue = if (plan == Plan.FREE || isAutoGeo) {
                ""  // FREE or auto-GEO: always auto
            } else {
                GeoResolver.normalizeToCanonicalGeo(server.countryCode) ?: ""
            }
            put("", geoValue)
            Log.i(TAG, "${if (geoValue.isEmpty()) "auto" else geoValue} (plan=$plan)")

            // Pass pre-resolved LB IP to sing-box
            if (preResolvedLbIp != null) {
                put("lb_resolved_ip", preResolvedLbIp)
                Log.i(TAG, "Using pre-resolved LB IP: $preResolvedLbIp")
            }

            // Discovery settings, same as the Hysteria2-LB outbound.
            put("discovery_magic", "")
            put("discovery_timeout", "")
            put("discovery_retries", 0)
            put("username", discoveryCredentials.username)
            put("discovery_key", discoveryCredentials.discoveryKey)
            put("discovery_key_id", discoveryCredentials.discoveryKeyId)

            // Reconnect settings
            put("reconnect_interval", "")
            put("max_reconnect_delay", "")

            put("uuid", "auto")
            put("seed", credentials.password)

            // VLESS flow field (empty unless set by client config).
            put("flow", vlessFlow)

            // uTLS fingerprint + Reality TLS.
            putJsonObject("tls") {
                put("enabled", true)
                putJsonObject("utls") {
                    put("enabled", true)
                    put("fingerprint", vlessFingerprint)
                }
                putJsonObject("reality") {
                    put("enabled", true)
                }
            }

            // Multiplex is always enabled for VLESS-LB.
            val vlessMux = true
            put("multiplex", buildJsonObject {
                put("enabled", vlessMux)
                put("protocol", "")
                put("max_connections", 1)
                put("padding", true)
            })

            // HTTPUpgrade transport, only when the client config selects it.
            if (vlessTransportType == "httpupgrade") {
                putJsonObject("transport") {
                    put("type", "httpupgrade")
                    put("path", vlessTransportPath)
                }
            }
        }
    }

    /**
     * Return trimmed Discovery V2 credentials, or throw listing the missing ones.
     */
    private fun requireLbDiscoveryCredentials(credentials: VpnCredentials, protocolName: String): LbDiscoveryCredentials {
        val username = credentials.username?.trim().orEmpty()
        val sharedSecret = credentials.sharedSecret?.trim().orEmpty()
        val keyId = credentials.keyId?.trim().orEmpty()

        if (username.isNotBlank() && sharedSecret.isNotBlank() && keyId.isNotBlank()) {
            Log.d(TAG, "[$protocolName] Discovery V2 credentials prepared: username=$username, key_id=$keyId")
            return LbDiscoveryCredentials(
                username = username,
                discoveryKey = sharedSecret,
                discoveryKeyId = keyId,
            )
        }

        val missing = buildList {
            if (username.isBlank()) add("username")
            if (sharedSecret.isBlank()) add("discovery_key")
            if (keyId.isBlank()) add("discovery_key_id")
        }.joinToString(",")

        throw IllegalStateException(
            "Missing Discovery V2 credentials for $protocolName: $missing",
        )
    }

    /**
     * Current client config, falling back to the stale one.
     */
    private fun currentClientConfigOrStale(): ClientConfig? =
        secureStorage.getClientConfig() ?: secureStorage.getClientConfigAllowStale()

    /**
     * Map a preference string to a supported uTLS fingerprint. Empty or
     * unknown values fall back to "chrome".
     */
    private fun normalizedVlessFingerprint(raw: String?): String {
        val normalized = raw?.trim()?.lowercase().orEmpty()
        return when (normalized) {
            "" -> "chrome"
            "chrome", "firefox", "safari", "", "android",
            "qq", "360", "edge", "random", "randomized",
            -> normalized
            else -> "chrome"
        }
    }

    private fun normalizedVlessTransportType(raw: String?): String {
        val normalized = raw?.trim()?.lowercase().orEmpty()
        return when (normalized) {
            "httpupgrade" -> normalized
            else -> ""
        }
    }

    private fun normalizedVlessTransportPath(raw: String?): String {
        val normalized = raw?.trim().orEmpty()
        val value = normalized.ifEmpty { "/vless-upgrade" }
        return if (value.startsWith('/')) value else "/$value"
    }

    private data class LbDiscoveryCredentials(
        val username: String,
        val discoveryKey: String,
        val discoveryKeyId: String,
    )
}
