package pro.dradedex.app.ui.devices

/**
 * One row of the devices screen, mapped from a DashboardDevice. isCurrent marks this install's
 * own device.
 */
data class DeviceItem(
    val deviceId: String,
    val name: String,
    val platform: String,
    val isCurrent: Boolean = false,
    val backendGeoCode: String? = null,
    val geoFlag: String? = null,
    val geoName: String? = null,
    val backendFqdn: String? = null,
    val clientIp: String? = null,
    val connectedAt: Long? = null,
)
