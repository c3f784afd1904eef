/*
 * Attaches an observer that asks the payment view model to check for a pending payment on every
 * resume of the given owner.
 */
package pro.dradedex.app.ui.main

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import pro.dradedex.app.ui.payment.PaymentViewModel

/**
 * Register payment verification when app resumes.
 */
suspend fun registerPaymentObserver(
    lifecycleOwner: LifecycleOwner,
    paymentViewModel: PaymentViewModel
) {
    // addObserver brings a new observer up to the owner's current state, so registering while
    // already resumed runs a check at once.
    lifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            paymentViewModel.checkPendingPayment()
        }
    })
}
