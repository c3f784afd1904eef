package pro.dradedex.app.domain.model

/**
 * Signals that the VPN is active on another device.
 */
class DeviceConflictException(
    val activeDeviceId: String = "",
    val activeDeviceName: String = "",
    val plan: String = "free",
) : Exception(
    "VPN is active on another device" +
        if (activeDeviceName.isNotEmpty()) " ($activeDeviceName)" else ""
)
