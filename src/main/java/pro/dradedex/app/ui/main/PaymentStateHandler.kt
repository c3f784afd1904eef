/*
 * Acts once on the current payment state: OpenUrl opens its URL through PaymentBrowser, Success
 * refreshes the account view model and then resets the payment state, and any other state,
 * including null, does nothing.
 */
package pro.dradedex.app.ui.main

import android.content.Context
import androidx.compose.runtime.State
import pro.dradedex.app.ui.account.AccountViewModel
import pro.dradedex.app.ui.payment.PaymentState
import pro.dradedex.app.ui.payment.PaymentViewModel
import pro.dradedex.app.util.PaymentBrowser

/**
 * Handle payment state changes — open payment URL or refresh account on success.
 */
suspend fun handlePaymentState(
    context: Context,
    viewModel: AccountViewModel,
    paymentViewModel: PaymentViewModel,
    paymentState: State<PaymentState?>
) {
    val paymentStateValue = paymentState.value
    when (paymentStateValue) {
        is PaymentState.OpenUrl -> {
            PaymentBrowser.openPaymentPage(
                context,
                (paymentState.value as PaymentState.OpenUrl).paymentUrl
            )
        }

        is PaymentState.Success -> {
            viewModel.refresh()
            // Resetting after the refresh moves the state off Success, so a later call does not
            // refresh again.
            paymentViewModel.resetState()
        }

        else -> {}
    }
}
