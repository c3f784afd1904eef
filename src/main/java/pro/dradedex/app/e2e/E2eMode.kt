package pro.dradedex.app.e2e

import android.content.Intent
import io.nekohasekai.sfa.BuildConfig

/**
 * Switches for end-to-end test runs, read from launch extras and system properties.
 *
 * [enabled] is true in debug builds, or when switched on explicitly via the launch extra
 * `DRADEDEX_E2E_MODE` ("1" or "true") or the system property `debug.dradedex.e2e_mode = 1`.
 * The remaining overrides (stale-pause wall, sing-box log level, TUN stack) only apply in
 * debug builds.
 */
object E2eMode {
    private const val KEY = "DRADEDEX_E2E_MODE"
    private const val SYSTEM_PROP = "debug.dradedex.e2e_mode"

    /**
     * Stale-pause wall-clock override: launch extra [PAUSE_STALE_WALL_KEY] or system property
     * [PAUSE_STALE_WALL_PROP]. The value is a duration in milliseconds; values outside
     * [1s, 5min] are ignored.
     */
    const val PAUSE_STALE_WALL_KEY = "DRADEDEX_E2E_PAUSE_STALE_WALL_MS"

    const val PAUSE_STALE_WALL_PROP = "debug.dradedex.pause_stale_rearm_wall_ms"

    /**
     * Sits inside the [1s, 5min] range, so it passes sanitizeWallOverride when passed as an
     * override.
     */
    const val LAB_PAUSE_STALE_WALL_MS: Long = 20_000L

    private const val WALL_MIN_MS = 1_000L
    private const val WALL_MAX_MS = 300_000L

    // System property value that clears any TUN stack override, including one from an intent.
    const val TUN_STACK_CLEAR_SENTINEL = "clear"

    const val SINGBOX_LOG_LEVEL_KEY = "DRADEDEX_E2E_SINGBOX_LOG_LEVEL"
    const val SINGBOX_LOG_LEVEL_PROP = "debug.dradedex.singbox_log_level"

    const val TUN_STACK_KEY = "DRADEDEX_E2E_TUN_STACK"
    const val TUN_STACK_PROP = "debug.dradedex.tun_stack"

    private val ALLOWED_SINGBOX_LOG_LEVELS =
        setOf("trace", "debug", "info", "warn", "error", "fatal", "panic")
    private val ALLOWED_TUN_STACKS = setOf("gvisor", "mixed", "system")

    @Volatile
    private var intentFlag: Boolean? = null

    /** Duration override parsed by captureFromIntent; null = no valid extra → production wall. */
    @Volatile
    private var intentPauseStaleWallMs: Long? = null

    @Volatile
    private var intentSingBoxLogLevel: String? = null

    @Volatile
    private var intentTunStack: String? = null

    /** True when switched on explicitly or in debug builds. */
    val enabled: Boolean get() = explicitOn() || BuildConfig.DEBUG

    /** Records the E2E extras of [intent]; an absent extra leaves the previous value unchanged. */
    fun captureFromIntent(intent: Intent?) {
        // A null intent keeps every previously captured value.
        if (intent == null) return
        intent.getStringExtra(KEY)?.let {
            // A present but unrecognized value such as "yes" stores false, overwriting an earlier
            // true from a previous intent.
            intentFlag = it == "1" || it.equals("true", ignoreCase = true)
        }
        captureWallFromIntent(intent)
        captureSingBoxLogLevelFromIntent(intent)
        captureTunStackFromIntent(intent)
    }

    /**
     * sing-box log level. Release builds always return `"info"`; debug builds use the system
     * property first, then the intent extra, else `"debug"`. Unknown values are ignored.
     */
    fun singBoxLogLevel(): String {
        if (!BuildConfig.DEBUG) return "info"
        // An invalid property value is skipped rather than blocking the intent value, e.g.
        // "verbose" falls back to the intent level.
        sanitizeSingBoxLogLevel(readSystemProperty(SINGBOX_LOG_LEVEL_PROP))?.let { return it }
        return intentSingBoxLogLevel ?: "debug"
    }

    /**
     * TUN stack override, debug builds only. The system property takes precedence and the
     * `clear` sentinel drops any override; otherwise the allowlisted intent value is used.
     */
    fun tunStackOverride(): String? {
        if (!BuildConfig.DEBUG) return null
        val sysprop = readSystemProperty(TUN_STACK_PROP)
        // A sysprop of "clear" also wipes the stored intent value, so the override stays gone even
        // after the property is later unset, until a new intent extra arrives.
        if (sysprop.equals(TUN_STACK_CLEAR_SENTINEL, ignoreCase = true)) {
            intentTunStack = null
            return null
        }
        // An unknown stack name in the property is ignored, so the intent value still applies.
        sanitizeTunStack(sysprop)?.let { return it }
        return intentTunStack
    }

    /**
     * Stale-pause wall in milliseconds. Release builds always return 90s; debug builds use the
     * system property first, then the intent extra, else 90s.
     */
    fun pauseStaleRearmWallMs(): Long {
        if (!BuildConfig.DEBUG) return 90_000L
        // A non-numeric or out-of-range property falls through to the intent value, e.g. "500" or
        // "600000" is ignored and the intent or 90s default applies.
        sanitizeWallOverride(readSystemProperty(PAUSE_STALE_WALL_PROP)?.toLongOrNull())?.let {
            return it
        }
        return intentPauseStaleWallMs ?: 90_000L
    }

    private fun captureWallFromIntent(intent: Intent) {
        // Absent or invalid values leave the stored override unchanged.
        intent.getStringExtra(PAUSE_STALE_WALL_KEY)?.toLongOrNull()
            ?.let { sanitizeWallOverride(it)?.let { ms -> intentPauseStaleWallMs = ms } }
    }

    private fun captureSingBoxLogLevelFromIntent(intent: Intent) {
        intent.getStringExtra(SINGBOX_LOG_LEVEL_KEY)?.let { raw ->
            sanitizeSingBoxLogLevel(raw)?.let { intentSingBoxLogLevel = it }
        }
    }

    private fun captureTunStackFromIntent(intent: Intent) {
        intent.getStringExtra(TUN_STACK_KEY)?.let { raw ->
            sanitizeTunStack(raw)?.let { intentTunStack = it }
        }
    }

    /** Accepts only durations within [1s, 5min]; anything else is ignored. */
    private fun sanitizeWallOverride(ms: Long?): Long? =
        ms?.takeIf { it in WALL_MIN_MS..WALL_MAX_MS }

    /** Accepts only known sing-box log levels, normalized to lower case. */
    private fun sanitizeSingBoxLogLevel(raw: String?): String? {
        val level = raw?.trim()?.lowercase() ?: return null
        return level.takeIf { it in ALLOWED_SINGBOX_LOG_LEVELS }
    }

    /**
     * Same trim and lower-case rule as log levels, e.g. " GVisor " becomes "gvisor".
     */
    private fun sanitizeTunStack(raw: String?): String? {
        val stack = raw?.trim()?.lowercase() ?: return null
        return stack.takeIf { it in ALLOWED_TUN_STACKS }
    }

    /** Explicit on-switch only (no build gate): intent extra, then system property. */
    private fun explicitOn(): Boolean {
        // Only an intent value of true counts here; an intent "0" stores false but still lets the
        // system property switch E2E on.
        if (intentFlag == true) return true
        return readSystemProperty(SYSTEM_PROP) == "1"
    }

    /**
     * Reads a system property via reflection on android.os.SystemProperties. Returns the
     * non-empty value, or null when it is empty or the read fails.
     */
    private fun readSystemProperty(name: String): String? = runCatching {
        @Suppress("PrivateApi", "BlockedPrivateApi")
        val clazz = Class.forName("android.os.SystemProperties")
        // SystemProperties.get(String) returns an empty string for unset keys, which the next line
        // maps to null.
        val get = clazz.getMethod("get", String::class.java)
        (get.invoke(null, name) as? String)?.takeIf { it.isNotEmpty() }
    }.getOrNull()
}
