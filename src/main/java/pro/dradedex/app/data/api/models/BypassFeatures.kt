/*
 * Holds five on/off flags mapped to snake_case JSON keys, and a key missing from decoded input
 * takes the default declared here.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An empty JSON object decodes with domain, IP CIDR and DNS bypass on, and per-app bypass and rule
 * set distribution off.
 */
@Serializable
data class BypassFeatures(
    @SerialName("domain_bypass")
    val domainBypass: Boolean = true,
    @SerialName("ip_cidr_bypass")
    val ipCidrBypass: Boolean = true,
    @SerialName("per_app_bypass")
    val perAppBypass: Boolean = false,
    @SerialName("dns_bypass")
    val dnsBypass: Boolean = true,
    @SerialName("rule_set_distribution")
    val ruleSetDistribution: Boolean = false
)
