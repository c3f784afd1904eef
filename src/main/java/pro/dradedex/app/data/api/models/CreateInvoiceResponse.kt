/*
 * Payment id and payment URL; both are required, so decoding fails without either.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateInvoiceResponse(
    @SerialName("payment_id") val paymentId: Long,
    @SerialName("payment_url") val paymentUrl: String,
)
