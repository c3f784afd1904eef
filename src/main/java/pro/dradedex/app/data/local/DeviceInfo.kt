package pro.dradedex.app.data.local

import kotlinx.serialization.Serializable

/**
 * Device identification.
 */
@Serializable
data class DeviceInfo(
    val deviceId: String,
    val deviceName: String,
    val platform: String,
    val osVersion: String,
    val sdkVersion: Int,
    val manufacturer: String,
    val model: String,
    val appVersion: String,
) {
    /** Convert to API request format */
    fun toApiRequest() = DeviceInfoRequest(
        deviceId = deviceId,
        deviceName = deviceName,
        platform = platform,
        osVersion = osVersion,
        appVersion = appVersion,
    )
}
