package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** status is one of pending, completed, expired, failed, cancelled. */
@Serializable
data class PaymentStatusResponse(
    @SerialName("payment_id") val paymentId: Long = 0,
    val status: String,
)
