package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Тариф подписки из API.
 */
@Serializable
data class SubscriptionPlanResponse(
    val id: Int,
    val name: String,
    val tier: String? = null,
    @SerialName("duration_days")
    val durationDays: Int = 0,
    @SerialName("geo_mode")
    val geoMode: String = "",
    @SerialName("included_geos")
    val includedGeos: Int = 0,
    @SerialName("bandwidth_mbps")
    val bandwidthMbps: Int = 0,
    @SerialName("devices_limit")
    val devicesLimit: Int? = null,
    @SerialName("traffic_limit_gb")
    val trafficLimitGb: Int = 0,
    val price: Double = 0.0,
    val currency: String = "RUB",
    @SerialName("price_stars")
    val priceStars: Int = 0,
    @SerialName("price_crypto")
    val priceCrypto: Double = 0.0,
    @SerialName("discount_percent")
    val discountPercent: Int = 0,
    val features: List<String> = emptyList(),
    val enabled: Boolean = true
)
