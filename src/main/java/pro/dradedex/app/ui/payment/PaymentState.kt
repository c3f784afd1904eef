/*
 * Sealed hierarchy of payment UI states, where OpenUrl carries the payment id and URL and
 * Completed groups finished results.
 */
package pro.dradedex.app.ui.payment

sealed class PaymentState {
    data object Idle     : PaymentState()
    data object Loading  : PaymentState()
    data class OpenUrl(val paymentId: Long, val paymentUrl: String) : PaymentState()
    data object Verifying: PaymentState()
    /** A finished verification; MainScreen reads it as Completed(success). */
    sealed class Completed(val success: Boolean) : PaymentState()
    data object Success  : Completed(success = true)
    /**
     * Error extends PaymentState directly, not Completed.
     */
    data class Error(val message: String) : PaymentState()
}
