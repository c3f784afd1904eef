/*
 * Completes a payment return flagged on the activity by routing it to the payment view model, then
 * clears the activity's pending flag and id.
 */
package pro.dradedex.app.ui.main

import androidx.compose.runtime.State
import pro.dradedex.app.ui.payment.PaymentState
import pro.dradedex.app.ui.payment.PaymentViewModel

/**
 * Handle a pending payment return and clear it on the activity.
 */
suspend fun handlePaymentReturn(
    paymentViewModel: PaymentViewModel,
    activity: MainActivity,
    hasPaymentReturn: State<Boolean>,
    paymentReturnId: State<Long?>
) {
    if (
        hasPaymentReturn.value
    ) {
        val currentPayment = paymentViewModel.paymentState.value
        // An OpenUrl state carries its own payment id, so that id is used instead of the id stored
        // on the activity, which may be null.
        if (currentPayment is PaymentState.OpenUrl) {
            paymentViewModel.onPaymentReturn(currentPayment.paymentId)
        } else {
            paymentViewModel.onWebPaymentReturn(paymentReturnId.value)
        }
        // Clearing both values afterwards stops the same return from being handled again on a
        // later call.
        activity.hasPendingPaymentReturn.value = false
        activity.pendingPaymentReturn.value = null
    }
}
