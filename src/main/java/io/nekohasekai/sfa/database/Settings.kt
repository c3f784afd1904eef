package io.nekohasekai.sfa.database

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The service base's persistent settings. Each one is a key of the "settings" preferences, named
 * after its property, so it survives a process restart. Writes are committed synchronously: some
 * are set just before the process kills itself.
 */
object Settings {
    /**
     * The first access needs appContext to resolve.
     */
    private val preferences: SharedPreferences by lazy {
        appContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
    }

    // User intent and the service session.
    var vpnIntendedOn by boolean(false)
    var startedByUser by boolean(false)
    var vpnSessionAlive by boolean(false)
    var vpnExitedWithError by boolean(false)
    /**
     * Profile ids start at 1, so -1 matches no profile.
     */
    var selectedProfile by long(-1L)
    var systemProxyEnabled by boolean(false)
    /**
     * On by default, so state texts update the notification unless turned off.
     */
    var dynamicNotification by boolean(true)
    var disableMemoryLimit by boolean(false)
    var vpnDozePauseCompatEnabled by boolean(false)

    // Reconnect and crash-loop bookkeeping.
    var vpnReconnectFailureCount by int(0)
    var vpnReconnectFailureWindowStartedAt by long(0L)
    var vpnRecentCrashTimes by string("")
    var vpnLastCrashAt by long(0L)
    var vpnSelfKillTimestamps by string("")

    // Expected kills and process-exit reporting.
    var vpnExpectedForceResetKill by boolean(false)
    var vpnExpectedKillReason by string("")
    var vpnExpectedAppRestartExit by boolean(false)
    var vpnLastReportedProcessExitTs by long(0L)
    var vpnLaw4KillContextJson by string("")

    // Footprint-without-owner telemetry.
    var vpnOwnerlessArmedAtMs by long(0L)
    var vpnOwnerlessLastDurationMs by long(0L)
    var vpnOwnerlessLastEndReason by string("")

    // Observability and debug injections.
    var switchObservabilityEnabled by boolean(true)
    var e2eSyntheticLiveRuntimeUnowned by boolean(false)
    var e2eSyntheticFootprintWithoutOwner by boolean(false)
    var e2eSyntheticColdBootResidual by boolean(false)

    // API domain failover and one-time prompts.
    var apiDomainActive by string("")
    var alwaysOnEduDismissedVersion by string("")
    var qsTilePrompted by boolean(false)

    /** The Android service that the tunnel runs in. */
    fun serviceClass(): Class<*> = io.nekohasekai.sfa.bg.VPNService::class.java

    private fun boolean(default: Boolean) = setting(default, { key, value -> getBoolean(key, value) }) { key, value ->
        putBoolean(key, value)
    }

    private fun int(default: Int) = setting(default, { key, value -> getInt(key, value) }) { key, value ->
        putInt(key, value)
    }

    private fun long(default: Long) = setting(default, { key, value -> getLong(key, value) }) { key, value ->
        putLong(key, value)
    }

    /**
     * getString may return null; the default is used then.
     */
    private fun string(default: String) = setting(default, { key, value -> getString(key, value) ?: value }) { key, value ->
        putString(key, value)
    }

    /**
     * Every read goes to the preferences, so no cached copy is kept in this object.
     */
    private fun <T> setting(
        default: T,
        read: SharedPreferences.(String, T) -> T,
        write: SharedPreferences.Editor.(String, T) -> SharedPreferences.Editor,
    ) = object : ReadWriteProperty<Any?, T> {
        // The key is the property name, so renaming a property loses its stored value.
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = preferences.read(property.name, default)

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            // commit() blocks until written, so a value set just before the process dies is kept.
            preferences.edit().write(property.name, value).commit()
        }
    }
}
