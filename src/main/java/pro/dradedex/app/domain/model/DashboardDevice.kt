/*
 * One device in the dashboard list, with optional geo and connection details and a platform-based
 * icon.
 */
package pro.dradedex.app.domain.model

/**
 * Device info shown on the dashboard
 */
data class DashboardDevice(
    val deviceId: String,
    val name: String,
    val platform: String,
    val isOnline: Boolean = true,
    val backendGeoCode: String? = null,
    val geoFlag: String? = null,
    val geoName: String? = null,
    val backendFqdn: String? = null,
    val clientIp: String? = null,
    val connectedAt: Long? = null,
) {
    /**
     * The lowercase match makes "Android" equal "android"; android and ios share an icon, windows
     * and macos share one, and other platforms get a fallback.
     */
    val platformIcon: String
        get() = when (platform.lowercase()) {
            "android" -> "\uD83D\uDCF1"
            "ios" -> "\uD83D\uDCF1"
            "windows" -> "\uD83D\uDCBB"
            "macos" -> "\uD83D\uDCBB"
            "linux" -> "\uD83D\uDDA5\uFE0F"
            else -> "\uD83D\uDCDF"
        }
}
