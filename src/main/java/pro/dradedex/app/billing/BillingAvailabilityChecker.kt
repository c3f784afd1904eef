package pro.dradedex.app.billing

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import dagger.hilt.android.qualifiers.ApplicationContext
import io.sentry.android.core.SentryLogcatAdapter
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Checks whether Google Play Billing is available on the current device.
 * When it is not, [isGoogleBillingAvailable] becomes `false` and the web
 * payment button should be shown instead.
 */
@Singleton
class BillingAvailabilityChecker @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * This stays null until a check settles. check() uses that null to decide whether a check
     * still needs to run.
     */
    private val _isGoogleBillingAvailable = MutableStateFlow<Boolean?>(null)

    /** `null` while checking, then `true` or `false`. */
    val isGoogleBillingAvailable: StateFlow<Boolean?> = _isGoogleBillingAvailable

    // Number of retries scheduled so far.
    private var retryCount = 0
    private fun doCheck() {
        try {
            val billingClient = BillingClient.newBuilder(context)
                .setListener { _, _ -> /* no-op: availability check only */ }
                .enablePendingPurchases(
                    PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build(),
                )
                .build()

            // Every attempt builds a new client. It is closed after setup finishes, but not after
            // a disconnect.
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    val code = result.responseCode
                    Log.d(TAG, "BillingClient responseCode=$code, msg=${result.debugMessage} (attempt ${retryCount + 1})")

                    // Three-way split of responseCode:
                    //   - OK: GP Billing usable.
                    //   - BILLING_UNAVAILABLE (3): no Billing here — commit
                    //     to web payment immediately, no retry.
                    //   - everything else: treated as transient — schedule
                    //     a retry.
                    when (code) {
                        BillingClient.BillingResponseCode.OK -> {
                            Log.i(TAG, "GP Billing available — web payment button will NOT be shown")
                            _isGoogleBillingAvailable.value = true
                        }
                        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                            Log.i(TAG, "BILLING_UNAVAILABLE — enabling web payment fallback")
                            _isGoogleBillingAvailable.value = false
                        }
                        else -> {
                            Log.w(TAG, "GP Billing transient error ($code) — will retry")
                            scheduleRetry()
                        }
                    }

                    try {
                        // The connection is ended on every response code, including the path that
                        // schedules a retry; the retry builds its own client.
                        billingClient.endConnection()
                    } catch (e: Exception) {
                        Log.w(TAG, "Error ending BillingClient connection", e)
                    }
                }

                override fun onBillingServiceDisconnected() {
                    Log.w(TAG, "GP Billing service disconnected — will retry")
                    // A disconnect counts toward the same retry budget as transient response
                    // codes.
                    scheduleRetry()
                }
            })
        } catch (e: Exception) {
            // Initialization failed: no retry, fall back to web payment.
            Log.w(TAG, "BillingClient initialization failed — enabling web payment fallback", e)
            // A builder or connection exception commits to false at once and never uses the retry
            // path.
            _isGoogleBillingAvailable.value = false
        }
    }

    /**
     * Schedules a re-check after a transient failure, up to [MAX_RETRIES]
     * attempts. Each retry runs [doCheck] again from scratch. Once the
     * retries are exhausted, falls back to `true` (assume GP Billing works).
     */
    private fun scheduleRetry() {
        retryCount++
        if (retryCount >= MAX_RETRIES) {
            Log.w(TAG, "All $MAX_RETRIES retries exhausted — assuming GP Billing available (safe default)")
            _isGoogleBillingAvailable.value = true
            return
        }
        // Retries are posted to the main looper, so doCheck runs on the main thread whatever
        // thread reported the failure.
        Handler(Looper.getMainLooper()).postDelayed({
            Log.d(TAG, "Retrying BillingClient check (attempt ${retryCount + 1}/$MAX_RETRIES)")
            doCheck()
        }, RETRY_DELAY_MS)
    }

    /**
     * Performs the Google Play Billing availability check unless a result
     * is already known.
     */
    fun check() {
        // A known result is never checked again. Only a call made while the value is still null
        // starts doCheck, and calling again while checking starts another attempt.
        if (_isGoogleBillingAvailable.value != null) return
        doCheck()
    }

    companion object {
        private const val TAG = "BillingCheck"
        private const val MAX_RETRIES = 3
        private const val RETRY_DELAY_MS = 3000L  // 3 seconds between retries
    }
}
