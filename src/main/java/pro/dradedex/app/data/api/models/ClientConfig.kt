/*
 * Holds client settings decoded from JSON with kotlinx.serialization, mapping each snake_case key
 * to a Kotlin property.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that omits any key still decodes; only gatewayDomains
 * defaults to null rather than an empty value, so callers can tell a missing key from an empty
 * list.
 */
@Serializable
data class ClientConfig(
    @SerialName("api_domains")          val apiDomains: List<String> = emptyList(),
    @SerialName("lb_domains")           val lbDomains: List<String> = emptyList(),
    @SerialName("discovery_port")       val discoveryPort: Int = 32030,
    @SerialName("vless_fingerprint")    val vlessFingerprint: String = "",
    @SerialName("vless_flow")           val vlessFlow: String = "",
    @SerialName("vless_transport_type") val vlessTransportType: String = "",
    @SerialName("vless_transport_path") val vlessTransportPath: String = "",
    @SerialName("available_geos")       val availableGeos: List<GeoInfo> = emptyList(),
    @SerialName("show_payment")         val showPayment: Boolean = false,
    @SerialName("gateway_domains")      val gatewayDomains: List<String>? = null,
)
