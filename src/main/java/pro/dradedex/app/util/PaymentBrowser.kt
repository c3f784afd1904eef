package pro.dradedex.app.util

import android.content.Context
import android.widget.Toast

/** Opens the payment or account page; the payment provider returns to the app by deep link. */
object PaymentBrowser {

    fun openPaymentPage(context: Context, url: String) {
        // Always a fresh tab. When no browser takes the URL, the toast is the only feedback.
        if (!BrowserHelper.launchForOAuth(context, url, freshTab = true)) {
            Toast.makeText(context, "No browser found to open the payment page", Toast.LENGTH_LONG).show()
        }
    }
}
