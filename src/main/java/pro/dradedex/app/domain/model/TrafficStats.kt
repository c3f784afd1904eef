package pro.dradedex.app.domain.model

/** Tunnel traffic of the current session: speeds in bytes per second, totals in bytes. */
data class TrafficStats(
    val uploadSpeed: Long = 0,
    val downloadSpeed: Long = 0,
    val totalUpload: Long = 0,
    val totalDownload: Long = 0,
)
