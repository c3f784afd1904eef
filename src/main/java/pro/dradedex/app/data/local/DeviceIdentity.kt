/*
 * Provides a per-install device identifier, an editable display name and a snapshot of platform
 * details, all stored in the SharedPreferences instance named "secure". The ID and name are
 * created on first read and stored, so later reads return the same values. getDeviceInfo()
 * combines them with Build fields and the app version.
 */
package pro.dradedex.app.data.local

import android.content.SharedPreferences
import android.os.Build
import kotlinx.serialization.json.Json
import io.nekohasekai.sfa.BuildConfig
import java.util.UUID
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

@Singleton
class DeviceIdentity @Inject constructor(
    @Named("secure") private val prefs: SharedPreferences,
    private val json: Json
) {
    companion object {
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_DEVICE_NAME = "device_name"
        private const val KEY_DEVICE_INFO = "device_info"
        const val PLATFORM = "android"
    }

    fun getDeviceId(): String {
        // The read-then-write is locked so concurrent first calls agree on one UUID instead of
        // each returning a different one.
        synchronized(this) {
            val existing = prefs.getString(KEY_DEVICE_ID, null)
            if (existing != null) return existing

            val newId = UUID.randomUUID().toString()
            // commit() writes synchronously
            prefs.edit().putString(KEY_DEVICE_ID, newId).commit()
            return newId
        }
    }

    val deviceId: String
        /**
         * The property's generated getter would clash with getDeviceId() on the JVM, so it gets a
         * different name.
         */
        @JvmName("deviceIdValue") get() = getDeviceId()

    fun getDeviceName(): String {
        // Not locked, but buildDeviceName() uses only Build fields, so concurrent first reads
        // produce and store the same name.
        val existing = prefs.getString(KEY_DEVICE_NAME, null)
        if (existing != null) return existing

        val name = buildDeviceName()
        prefs.edit().putString(KEY_DEVICE_NAME, name).apply()
        return name
    }

    /**
     * Replaces the generated name; getDeviceName() returns this value from then on.
     */
    fun setDeviceName(name: String) {
        prefs.edit().putString(KEY_DEVICE_NAME, name).apply()
    }

    fun getDeviceInfo(): DeviceInfo {
        return DeviceInfo(
            deviceId = getDeviceId(),
            deviceName = getDeviceName(),
            platform = PLATFORM,
            osVersion = Build.VERSION.RELEASE,
            sdkVersion = Build.VERSION.SDK_INT,
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            appVersion = getAppVersion()
        )
    }

    private fun buildDeviceName(): String {
        // Build a human-readable device name from manufacturer + model
        val manufacturer = Build.MANUFACTURER.capitalizeWord()
        val model = Build.MODEL

        // If model already starts with manufacturer, use just the model
        return if (model.startsWith(manufacturer, ignoreCase = true)) {
            model
        } else {
            "$manufacturer $model"
        }
    }

    private fun getAppVersion(): String = try {
        BuildConfig.VERSION_NAME
    } catch (e: Exception) {
        "unknown"
    }

    private fun String.capitalizeWord(): String {
        // Only the first character changes; "acme" becomes "Acme", and the rest keeps its case.
        if (isEmpty()) return this
        if (first().isUpperCase()) return this
        return replaceFirstChar { it.uppercase() }
    }
}
