/*
 * Immutable per-country summary: server count, best ping, average load, one chosen Server, and
 * minTier defaulting to 0.
 */
package pro.dradedex.app.ui.servers

import pro.dradedex.app.domain.model.Server

data class GeoLocation(
    val country: String,
    val countryCode: String,
    val flagEmoji: String,
    val serverCount: Int,
    val bestPing: Int,
    val averageLoad: Float,
    val bestServer: Server,
    val minTier: Int = 0
)
