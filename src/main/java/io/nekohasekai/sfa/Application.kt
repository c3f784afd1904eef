/*
 * Process-wide entry point that sets up crash reporting, the libbox core, VPN recovery and memory
 * trimming for the app. attachBaseContext stores the instance in the companion, whose lazy
 * properties resolve system services from it. onCreate runs in a fixed order: Sentry start metrics
 * and init, a freeze watchdog, a capture of the previous process's VPN session flags, kill
 * detection (which clears those flags), libbox locale, a background coroutine for libbox setup and
 * config refresh, then reconnect scheduling based on the captured flags. Hilt singletons are
 * reached through StartupEntryPoint, because the Application itself is not field-injected.
 * onTrimMemory drops caches and the top-level files in the cache directory, which libbox also uses
 * as its temp path.
 */
package io.nekohasekai.sfa

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock

import androidx.core.content.getSystemService

import dagger.hilt.EntryPoint
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.android.HiltAndroidApp

import go.Seq

import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.sfa.constant.Bugs
import io.nekohasekai.sfa.database.Settings
import io.sentry.Attachment
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.android.core.SentryAndroid

import java.io.File
import java.util.Locale

import kotlinx.coroutines.launch

import okhttp3.ConnectionPool

import io.nekohasekai.sfa.BuildConfig
import pro.dradedex.app.api.AuthPathCoordinator
import pro.dradedex.app.api.ForegroundApiGate
import pro.dradedex.app.bg.VpnReconnectWorker
import pro.dradedex.app.data.api.DradeDexApi
import pro.dradedex.app.data.local.DeviceIdentity
import pro.dradedex.app.data.local.SecureStorage
import pro.dradedex.app.observability.Law4KillContextStore
import pro.dradedex.app.observability.ProcessExitInfoProbe
import pro.dradedex.app.observability.UnexpectedProcessKillPolicy
import pro.dradedex.app.service.ProfileBridge
import pro.dradedex.app.service.SelfKillBudget
import pro.dradedex.app.service.observability.ControlPlaneSentry

/**
 * Hilt generates the Hilt_Application superclass; the singleton component that StartupEntryPoint
 * reads from is managed through it.
 */
@HiltAndroidApp
class Application : Hilt_Application() {

    /**
     * EntryPoint for accessing Hilt singletons from the Application.
     */
    @EntryPoint
    @dagger.hilt.InstallIn(dagger.hilt.components.SingletonComponent::class)
    interface StartupEntryPoint {
        /**
         * Each accessor resolves its binding from the SingletonComponent on demand; the callers
         * are onTrimMemory, detectUnexpectedProcessKill and refreshDomainConfigAsync.
         */
        fun dradeDexApi(): DradeDexApi
        fun secureStorage(): SecureStorage
        fun deviceIdentity(): DeviceIdentity
        fun profileBridge(): ProfileBridge
        fun connectionPool(): ConnectionPool
    }

    /**
     * Every lazy here dereferences application, so touching one before attachBaseContext has run
     * throws UninitializedPropertyAccessException; the !! throws if the system has no such
     * service.
     */
    companion object {
        /**
         * Assigned in attachBaseContext, before onCreate, so the lazies below are usable for the
         * whole process lifetime.
         */
        lateinit var application: Application

        val notification by lazy {
            application.getSystemService<NotificationManager>()!!
        }
        val connectivity by lazy {
            application.getSystemService<ConnectivityManager>()!!
        }
        val packageManager: PackageManager by lazy {
            application.packageManager
        }
        val powerManager by lazy {
            application.getSystemService<PowerManager>()!!
        }
        /**
         * Resolves the same service as notification but caches it separately; either name works.
         */
        val notificationManager by lazy {
            application.getSystemService<NotificationManager>()!!
        }
        val wifiManager by lazy {
            application.getSystemService<WifiManager>()!!
        }
        val clipboard by lazy {
            application.getSystemService<ClipboardManager>()!!
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Set immediately after the base context is attached, so code that runs during onCreate
        // can already use the companion lazies.
        application = this
    }

    /**
     * Responds to memory pressure (level >= TRIM_MEMORY_RUNNING_LOW):
     * - Evicts ProfileBridge caches and idle OkHttp pool connections
     * - Deletes the top-level files in the cache directory
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // TRIM_MEMORY_RUNNING_LOW is 10, so level 20 (UI hidden) and the background levels also
        // clear caches, while level 5 (running moderate) does nothing.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            android.util.Log.w("DradeDex.App", "onTrimMemory: level=$level — releasing caches")
            try {
                // Both cache phases share one try, so if the entry point lookup or clearCaches
                // throws, the pool eviction is skipped too.
                val entryPoint = EntryPointAccessors.fromApplication(this, StartupEntryPoint::class.java)

                // Phase 1: ProfileBridge caches
                entryPoint.profileBridge().clearCaches()

                // Phase 2: OkHttp ConnectionPool idle connections
                entryPoint.connectionPool().evictAll()

            } catch (e: Exception) {
                android.util.Log.w("DradeDex.App", "onTrimMemory: cache clear failed: ${e.message}")
            }

            // Clear temporary files
            try {
                // listFiles returns null when the directory cannot be read, and File.delete fails
                // quietly on non-empty subdirectories, so only plain files and empty directories
                // go. This is also libbox's tempPath.
                cacheDir.listFiles()?.forEach { it.delete() }
            } catch (e: Exception) {
                android.util.Log.w("DradeDex.App", "onTrimMemory: temp clear failed: ${e.message}")
            }
        }
    }

    /**
     * Runs on the main thread; every step except the libbox setup and config refresh is
     * synchronous, so slow work here delays startup.
     */
    override fun onCreate() {
        // Mark the start of Application.onCreate() for Sentry app-start metrics.
        io.sentry.android.core.performance.AppStartMetrics.onApplicationCreate(this)
        // Hilt's generated onCreate runs here, so EntryPointAccessors calls are only made after
        // this line.
        super.onCreate()
        // DNS cache TTL: 30s for positive lookups, 5s for negative ones.
        try { java.security.Security.setProperty("networkaddress.cache.ttl", "30"); java.security.Security.setProperty("networkaddress.cache.negative.ttl", "5") } catch (e: Exception) { android.util.Log.w("DradeDex.App", "Failed to set DNS cache TTL: ${e.message}") }
        // Initialized before the watchdog and kill detection so events they emit reach a
        // configured SDK; with a blank DSN they go to an uninitialized one.
        initSentry()
        // FreezeWatchdog (UI thread freeze detection) — start before heavy init so it covers startup.
        try {
            pro.dradedex.app.observability.MainThreadFreezeWatchdog.start()
        } catch (e: Exception) {
            android.util.Log.w("DradeDex.App", "FreezeWatchdog start failed: ${e.message}")
        }
        // Read the session flags before detectUnexpectedProcessKill() clears them.
        val vpnSessionAliveAtStart = Settings.vpnSessionAlive
        val expectedForceResetAtStart = Settings.vpnExpectedForceResetKill
        // Clears the session flags, which is why the values above are copied first.
        detectUnexpectedProcessKill()

        // The gomobile runtime needs the Android Context before any Libbox call.
        Seq.setContext(this)
        val locale = Locale.getDefault()
        // Converts a BCP 47 tag to underscore form, e.g. "en-US" becomes "en_US".
        val languageTag = locale.toLanguageTag().replace("-", "_")
        Libbox.setLocale(languageTag)

        // Initialize Libbox and refresh the domain config off the main thread.
        kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            try {
                initialize()
                refreshDomainConfigAsync()
            } catch (e: Exception) {
                android.util.Log.e("DradeDex.App", "App initialization failed", e)
            }
        }

        // User wants the VPN on: keep the background watchdog scheduled.
        if (Settings.vpnIntendedOn) {
            VpnReconnectWorker.ensureBackgroundWatchdog(this)
        }
        // USER_PRESENT reaches only receivers registered at run time; the receiver checks the intent itself.
        registerReceiver(io.nekohasekai.sfa.bg.ScreenUnlockReceiver(), android.content.IntentFilter(android.content.Intent.ACTION_USER_PRESENT))

        // VPN session was alive when the previous process died: schedule a reconnect,
        // and record a cold-start crash unless the kill was an expected force reset.
        if (vpnSessionAliveAtStart && Settings.vpnIntendedOn) {
            // Uses the copies taken before detectUnexpectedProcessKill cleared the flags, and the
            // current intent flag, which that method leaves untouched.
            if (!expectedForceResetAtStart) {
                try {
                    VpnReconnectWorker.recordColdStartCrash()
                } catch (e: Exception) {
                    android.util.Log.w("DradeDex.App", "recordColdStartCrash failed: ${e.message}")
                }
            }
            // The reason string separates the two cases for the worker, e.g. forceReset true gives
            // "expected_force_reset".
            VpnReconnectWorker.schedule(
                this,
                if (expectedForceResetAtStart) "expected_force_reset" else "unexpected_kill"
            )
        }

        io.sentry.android.core.performance.AppStartMetrics.onApplicationPostCreate(this)
    }

    /**
     * A blank DSN disables reporting entirely. Sentry calls elsewhere then act on an SDK that was
     * never initialized.
     */
    private fun initSentry() {
        val dsn = BuildConfig.SENTRY_DSN
        if (dsn.isBlank()) {
            android.util.Log.i("DradeDex.App", "Sentry disabled — SENTRY_DSN is empty")
            return
        }
        try {
            SentryAndroid.init(this) { options ->
                options.dsn = dsn
                // Release is "versionName+versionCode", so builds sharing a name still report
                // apart.
                options.release = "${BuildConfig.VERSION_NAME}+${BuildConfig.VERSION_CODE}"
                options.environment = if (BuildConfig.DEBUG) "development" else "production"

                // PII 策略：默认不发送 IP / 用户标记
                options.isSendDefaultPii = false

                // 自动捕获 ANR
                options.isAnrEnabled = true
                // The main thread must be blocked for 5000 ms before an ANR is reported.
                options.anrTimeoutIntervalMillis = 5_000L

                // 事务采样率 0.2
                options.tracesSampleRate = 0.2

                // Breadcrumb 上限
                options.maxBreadcrumbs = 150

                // 不附加额外诊断 attachment（保持 event payload 紧凑）
                options.isAttachScreenshot = false
                options.isAttachViewHierarchy = false

                // beforeSend 过滤：丢弃噪声（timeout / cancellation / expected kick）
                options.beforeSend = SentryOptions.BeforeSendCallback { event, _ ->
                    // 剔除可能含用户标识的 key
                    event.user = null
                    event.serverName = null

                    // 抑制 sm-diff 事件：message（无 message 时用 fingerprint）含 "[sm-diff]"
                    // 或以 "sm-diff" 开头（大小写不敏感）
                    val eventMsg = event.message?.message
                        ?: event.fingerprints?.joinToString(" ")
                        ?: ""
                    val eventMsgLower = eventMsg.lowercase()
                    // Lowercased first, so "SM-DIFF mismatch" and "state [Sm-Diff] x" are both
                    // dropped.
                    if (eventMsgLower.contains("[sm-diff]") || eventMsgLower.startsWith("sm-diff")) {
                        return@BeforeSendCallback null
                    }

                    // freeze.duration_ms tag 过滤：丢弃 2s 以下的短暂 freeze；≥ 2s 照常上报。
                    val freezeTag = event.tags?.get("freeze.duration_ms")
                    val freezeMs = freezeTag?.toLongOrNull()
                    // Only values 1–1999 drop, e.g. "1500" is dropped, while "2000", "0" or a
                    // non-numeric tag (null after toLongOrNull) is sent.
                    if (freezeMs != null && freezeMs in 1L until 2000L) {
                        return@BeforeSendCallback null
                    }

                    // 剔除已知 noise：
                    //   1. SocketTimeoutException / UnknownHostException / ConnectException (网络抖动)
                    //   2. IOException 含 "Canceled"
                    //   3. RuntimeException 含业务错误码 (SESSION_KICKED / SUB_EXPIRED / QUOTA_EXCEEDED /
                    //      CANCELLED / SYSTEM_ABORT / NET_NO_INTERNET)
                    //   4. CancellationException
                    val exceptions = event.exceptions
                    if (!exceptions.isNullOrEmpty()) {
                        // One matching exception anywhere in the event's list drops the whole
                        // event. Types are matched by substring, so "JobCancellationException"
                        // hits the CancellationException rule.
                        val isNoise = exceptions.any { ex ->
                            val type = ex.type ?: ""
                            val value = ex.value ?: ""
                            when {
                                type.contains("SocketTimeoutException") -> true
                                type.contains("UnknownHostException") -> true
                                type.contains("ConnectException") -> true
                                // Case-sensitive: a value with "canceled" in lowercase is not
                                // treated as noise.
                                type.contains("IOException") && value.contains("Canceled") -> true
                                // Codes are substring matches on the message, so a value
                                // containing "CANCELLED" anywhere qualifies.
                                type.contains("RuntimeException") && (
                                    value.contains("SESSION_KICKED") ||
                                    value.contains("SUB_EXPIRED") ||
                                    value.contains("QUOTA_EXCEEDED") ||
                                    value.contains("CANCELLED") ||
                                    // SYSTEM_ABORT: Android-initiated kill
                                    value.contains("SYSTEM_ABORT") ||
                                    // NET_NO_INTERNET: device has no internet connectivity
                                    value.contains("NET_NO_INTERNET")
                                ) -> true
                                type.contains("CancellationException") -> true
                                else -> false
                            }
                        }
                        if (isNoise) return@BeforeSendCallback null
                    }
                    event
                }

                // SDK 诊断日志级别：WARNING
                options.setDiagnosticLevel(SentryLevel.WARNING)
            }
            android.util.Log.i("DradeDex.App", "Sentry initialized: release=${BuildConfig.VERSION_NAME}+${BuildConfig.VERSION_CODE}")
        } catch (e: Exception) {
            android.util.Log.e("DradeDex.App", "Sentry init failed (non-critical): ${e.message}")
        }
    }

    /**
     * Reads and clears the VPN session / expected-kill flags left by the previous process,
     * lets [UnexpectedProcessKillPolicy] decide on them together with the latest process exit
     * info, and reports an unexpected process kill to Sentry when the policy asks for it.
     * Expected force resets and app restarts only emit an INFO edge and scope tags.
     */
    private fun detectUnexpectedProcessKill() {
        try {
            // Every flag is read before the clearing block below, which runs whatever the decision
            // is.
            val sessionAlive = Settings.vpnSessionAlive
            val intendedOn = Settings.vpnIntendedOn
            val expectedReason = Settings.vpnExpectedKillReason.trim()
            // An expected reason string counts as a force reset even when the boolean was never
            // set.
            val forceReset = Settings.vpnExpectedForceResetKill || expectedReason.isNotEmpty()
            val appRestart = Settings.vpnExpectedAppRestartExit
            // Counted from stored self-kill timestamps using wall and elapsed clocks; any failure
            // counts as zero kills.
            val kills24h = runCatching {
                SelfKillBudget.snapshot(
                    Settings.vpnSelfKillTimestamps,
                    System.currentTimeMillis(),
                    SystemClock.elapsedRealtime()
                ).kills24h
            }.getOrDefault(0)

            // Cleared before the decision and reporting, so a throw later on still leaves the next
            // cold start seeing clean flags.
            Settings.vpnSessionAlive = false
            Settings.vpnExpectedForceResetKill = false
            Settings.vpnExpectedKillReason = ""
            Settings.vpnExpectedAppRestartExit = false

            // Latest exit info of this app and its trace bytes, if any.
            val rawExit = ProcessExitInfoProbe.latestForSelfWithTrace(this)
            val rawInfo = rawExit?.first
            val rawTrace = rawExit?.second
            // The last reported exit timestamp is passed in so the policy can compare it with this
            // exit's timestamp.
            val decision = UnexpectedProcessKillPolicy.decide(
                UnexpectedProcessKillPolicy.Input(
                    sessionAlive,
                    intendedOn,
                    forceReset,
                    expectedReason,
                    kills24h,
                    appRestart,
                    rawInfo?.reasonLabel,
                    rawInfo?.timestampMs,
                    Settings.vpnLastReportedProcessExitTs
                )
            )

            // SKIP and both EXPECTED_*_EDGE actions return without a hard report;
            // EXPECTED_KILL_LOOP_HARD tags the scope and then falls through; REPORT_HARD falls
            // through directly.
            when (decision) {
                UnexpectedProcessKillPolicy.Action.SKIP -> return
                UnexpectedProcessKillPolicy.Action.EXPECTED_APP_RESTART_EDGE -> {
                    android.util.Log.i(
                        "DradeDex.App",
                        "Expected MainActivity Runtime.exit restart — skip unexpected_process_kill"
                    )
                    ControlPlaneSentry.edge(
                        "expected_app_restart_exit",
                        "cold start after intentional MainActivity Runtime.exit",
                        mapOf("vpn_intended_on" to intendedOn.toString()),
                        SentryLevel.INFO
                    )
                    // runCatching keeps a scope failure from reaching the outer catch, which would
                    // only log it.
                    runCatching {
                        Sentry.configureScope { scope ->
                            scope.setTag("vpn.kill_kind", "expected_app_restart")
                            scope.setTag("vpn.intended_on", intendedOn.toString())
                        }
                    }
                    return
                }
                UnexpectedProcessKillPolicy.Action.EXPECTED_FORCE_RESET_EDGE -> {
                    android.util.Log.i(
                        "DradeDex.App",
                        "Expected force-reset SIGKILL cold start " +
                            "(reason=$expectedReason vpnIntendedOn=$intendedOn) — " +
                            "skip unexpected_process_kill"
                    )
                    ControlPlaneSentry.edge(
                        "expected_force_reset_kill",
                        "cold start after intentional VpnForceResetReceiver SIGKILL",
                        mapOf(
                            "vpn_intended_on" to intendedOn.toString(),
                            "vpn_exited_with_error" to Settings.vpnExitedWithError.toString(),
                            "expected_kill_reason" to expectedReason.ifBlank { "legacy_bool" },
                            "kills_24h" to kills24h.toString()
                        ),
                        SentryLevel.INFO
                    )
                    runCatching {
                        Sentry.configureScope { scope ->
                            scope.setTag("vpn.kill_kind", "expected_force_reset")
                            scope.setTag(
                                "vpn.expected_kill_reason",
                                expectedReason.ifBlank { "legacy_bool" }
                            )
                            scope.setTag("vpn.intended_on", intendedOn.toString())
                        }
                    }
                    return
                }
                // A loop of expected kills is still reported as hard, but it is tagged
                // expected_kill_loop so it can be told apart from a plain unexpected kill.
                UnexpectedProcessKillPolicy.Action.EXPECTED_KILL_LOOP_HARD -> {
                    android.util.Log.w(
                        "DradeDex.App",
                        "Expected ForceReset LOOP cold start (reason=$expectedReason " +
                            "kills24h=$kills24h) — OBS-2 keeps #258 visible"
                    )
                    runCatching {
                        Sentry.configureScope { scope ->
                            scope.setTag("vpn.kill_kind", "expected_kill_loop")
                            scope.setTag(
                                "vpn.expected_kill_reason",
                                expectedReason.ifBlank { "legacy_bool" }
                            )
                            scope.setTag("vpn.intended_on", intendedOn.toString())
                        }
                    }
                }
                UnexpectedProcessKillPolicy.Action.REPORT_HARD -> Unit
            }

            // Kill loops and hard reports both continue with the full report below.
            android.util.Log.w(
                "DradeDex.App",
                "Unexpected process kill detected: sessionAlive=$sessionAlive " +
                    "intendedOn=$intendedOn exit=${rawInfo?.reasonLabel ?: "n/a"}"
            )

            val info = rawInfo
            val trace = rawTrace

            // Report attributes.
            val extras = linkedMapOf(
                "vpn.intended_on" to intendedOn.toString(),
                "vpn.session_alive_at_death" to sessionAlive.toString(),
                "vpn.exited_with_error" to Settings.vpnExitedWithError.toString(),
                "device.model" to (Build.MODEL ?: ""),
                "device.device" to (Build.DEVICE ?: ""),
                "sdk_int" to Build.VERSION.SDK_INT.toString()
            )

            try {
                val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
                // A null PowerManager compares as false rather than throwing; only a thrown error
                // yields "unavailable".
                val ignoring = pm?.isIgnoringBatteryOptimizations(packageName) == true
                extras["ignoring_battery_optimizations"] = ignoring.toString()
            } catch (_: Throwable) {
                extras["ignoring_battery_optimizations"] = "unavailable"
            }

            // Stable device id from EntryPoint accessor.
            try {
                val deviceId = EntryPointAccessors
                    .fromApplication(this, StartupEntryPoint::class.java)
                    .deviceIdentity()
                    .getDeviceId()
                // If the lookup fails the key is never added, and the tag block later skips
                // vpn.device_id.
                extras["vpn.device_id"] = deviceId
            } catch (_: Throwable) {}

            if (info != null) {
                extras.putAll(info.toExtras())
                // Remember the reported exit so the same exit is not reported again.
                Settings.vpnLastReportedProcessExitTs = info.timestampMs
                if (info.reasonLabel == "EXIT_SELF") {
                    extras["exit.self_unlatched"] = "true"
                }
            } else {
                // ApplicationExitInfo exists from API 30 (R), so older devices give a distinct
                // reason from a newer device with no record.
                extras["exit.reason"] = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    "unavailable_api_lt_30"
                } else {
                    "unavailable_no_exit_info"
                }
            }

            // Kill context stored by the previous process, if any.
            val frozen = Law4KillContextStore.read()

            // Merged after the exit info, so equal keys from the stored kill context overwrite
            // exit values.
            if (frozen != null) {
                extras.putAll(frozen.toExtras())
            }

            // An empty trace still records "0", though it is not attached below.
            if (trace != null) extras["exit.trace_bytes"] = trace.size.toString()

            try {
                // Attach the exit trace when it is not empty.
                if (trace != null && trace.isNotEmpty()) {
                    // Added to the scope, so the trace goes with events captured through this
                    // scope afterwards, not only the hard signal.
                    Sentry.configureScope { scope ->
                        scope.addAttachment(
                            Attachment(
                                trace,
                                "exit_trace.txt",
                                "text/plain"
                            )
                        )
                    }
                }
            } catch (_: Throwable) {}
            ControlPlaneSentry.hardSignal(
                "unexpected_process_kill",
                "VPN process died unexpectedly while Law4 session/intent was active",
                extras,
                SentryLevel.WARNING
            )

            // Promote selected device facets into tags for richer Sentry filtering.
            val finalInfo = info
            // Scope tags last for the rest of the process, so later events keep the kill context
            // too.
            Sentry.configureScope { scope ->
                scope.setTag("vpn.unexpected_kill", "true")
                scope.setTag("vpn.intended_on", intendedOn.toString())
                scope.setTag("vpn.session_alive_at_death", sessionAlive.toString())
                scope.setTag("vpn.exited_with_error", Settings.vpnExitedWithError.toString())
                finalInfo?.reasonLabel?.let { scope.setTag("vpn.exit_reason", it) }
                finalInfo?.let { scope.setTag("vpn.exit_status", it.status.toString()) }
                finalInfo?.let { scope.setTag("vpn.exit_importance", it.importance.toString()) }
                // Present only when one of the merged extras maps supplied always_on.
                extras["always_on"]?.let { scope.setTag("vpn.always_on", it) }
                extras["ignoring_battery_optimizations"]
                    ?.let { scope.setTag("vpn.ignoring_battery_optimizations", it) }
                scope.setTag("device.model", Build.MODEL ?: "")
                extras["vpn.device_id"]?.let { scope.setTag("vpn.device_id", it) }
            }
        } catch (e: Exception) {
            android.util.Log.w("DradeDex.App", "detectUnexpectedProcessKill failed: ${e.message}")
        }
    }

    private fun initialize() {
        val baseDir = filesDir
        baseDir.mkdirs()
        // With no external files directory the method returns before Libbox.setup, leaving libbox
        // unconfigured; the config refresh still runs.
        val workingDir = getExternalFilesDir(null) ?: return
        workingDir.mkdirs()
        val tempDir = cacheDir
        tempDir.mkdirs()

        // Base, working and temp paths are the internal files, external files and cache
        // directories; onTrimMemory deletes files in the temp one.
        Libbox.setup(SetupOptions().apply {
            basePath = baseDir.path
            workingPath = workingDir.path
            tempPath = tempDir.path
            fixAndroidStack = Bugs.fixAndroidStack
        })

        // Native stderr is appended to stderr.log in the external working directory.
        Libbox.redirectStderr(File(workingDir, "stderr.log").path)
    }

    /**
     * Refreshes the client config (api domains etc.) in the background during startup.
     *
     * Startup cooldown: skips re-fetch if config was refreshed within the last 60 seconds.
     */
    private suspend fun refreshDomainConfigAsync() {
        // Wait until startup API calls are allowed.
        AuthPathCoordinator.waitUntilStartupApiAllowed()
        // Run with exclusive foreground API access.
        ForegroundApiGate.withExclusiveAccess("startup_config") {
            try {
                val entryPoint = EntryPointAccessors.fromApplication(this, StartupEntryPoint::class.java)
                val storage = entryPoint.secureStorage()

                // Skip if config was refreshed recently
                if (storage.isClientConfigRecentlyRefreshed(60_000L)) {
                    android.util.Log.d("DradeDex.App", "Startup domain refresh skipped: config is recent (refreshed < 60s ago)")
                    return@withExclusiveAccess
                }

                val api = entryPoint.dradeDexApi()
                // A failing request throws into the catch below, so the stored config is kept
                // unchanged.
                val config = api.getClientConfig()
                storage.saveClientConfig(config)
                android.util.Log.d("DradeDex.App", "Startup domain refresh OK: api_domains=${config.apiDomains}")
            } catch (e: Exception) {
                // Non-critical startup task.
                android.util.Log.w("DradeDex.App", "Startup domain refresh failed (non-critical): ${e.message}")
            }
        }
    }
}
