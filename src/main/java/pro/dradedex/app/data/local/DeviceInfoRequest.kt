/*
 * Holds the five DeviceInfo fields sent to the API; SDK level, manufacturer and model are dropped.
 */
package pro.dradedex.app.data.local

import kotlinx.serialization.Serializable

/**
 * Property names become the serialized keys.
 */
@Serializable
data class DeviceInfoRequest(
    val deviceId: String,
    val deviceName: String,
    val platform: String,
    val osVersion: String,
    val appVersion: String,
)
