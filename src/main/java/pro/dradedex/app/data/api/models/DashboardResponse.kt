/*
 * Decoded dashboard payload that groups tier, subscription, traffic, connection and device data.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.Serializable

/**
 * Only tier and devices may be missing when decoding; they default to null and an empty list.
 */
@Serializable
data class DashboardResponse(
    val tier: String? = null,
    val subscription: DashboardSubscriptionDto,
    val traffic: DashboardTrafficDto,
    val connection: DashboardConnectionDto,
    val devices: List<DashboardDeviceDto> = emptyList()
)
