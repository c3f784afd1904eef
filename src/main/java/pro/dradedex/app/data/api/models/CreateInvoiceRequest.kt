/*
 * Request body for creating an invoice, with snake_case JSON keys for plan, period, method and
 * return URL.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The two optional fields default to null, so with default Json settings their keys are left out
 * unless set.
 */
@Serializable
data class CreateInvoiceRequest(
    val provider: String,
    @SerialName("plan_code") val planCode: String,
    @SerialName("billing_period") val billingPeriod: String,
    @SerialName("payment_method") val paymentMethod: String? = null,
    @SerialName("return_url") val returnUrl: String? = null,
)
