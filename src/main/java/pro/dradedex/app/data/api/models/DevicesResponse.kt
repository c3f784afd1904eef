/*
 * Holds a device list reply decoded by kotlinx.serialization, mapping snake_case JSON keys onto
 * properties.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys still decode.
 */
@Serializable
data class DevicesResponse(
    val devices: List<DeviceDto> = emptyList(),
    @SerialName("device_limit")        val deviceLimit: Int = 1,
    @SerialName("devices_online")      val devicesOnline: Int = 0,
    @SerialName("is_current_device_blocked") val isCurrentDeviceBlocked: Boolean = false
)
