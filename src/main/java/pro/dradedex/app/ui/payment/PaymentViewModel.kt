/*
 * Drives the subscription purchase screen: it loads enabled plans, creates an invoice, and exposes
 * the invoice URL through a state flow for the UI to open. When the user comes back through a deep
 * link or an app resume, it polls payment status until the payment succeeds, fails or the attempts
 * run out. After that it refreshes the subscription, user and dashboard repositories. The
 * paymentState flow and pendingPaymentId are shared by every flow here: createPayment records the
 * ID, and checkPendingPayment later reads it to start verification.
 */
package pro.dradedex.app.ui.payment

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import pro.dradedex.app.data.api.DradeDexApi
import pro.dradedex.app.data.api.queryMapJson
import pro.dradedex.app.data.api.models.CreateInvoiceRequest
import pro.dradedex.app.data.api.models.SubscriptionPlanResponse
import pro.dradedex.app.data.api.models.WebTokenRequest
import pro.dradedex.app.data.local.DeviceIdentity
import pro.dradedex.app.data.local.SecureStorage
import pro.dradedex.app.domain.repository.AuthRepository
import pro.dradedex.app.domain.repository.DashboardRepository
import pro.dradedex.app.domain.repository.SubscriptionRepository
import retrofit2.HttpException

@HiltViewModel
class PaymentViewModel @Inject constructor(
  private val api: DradeDexApi,
  private val secureStorage: SecureStorage,
  private val deviceIdentity: DeviceIdentity,
  private val subscriptionRepository: SubscriptionRepository,
  private val authRepository: AuthRepository,
  private val dashboardRepository: DashboardRepository,
) : ViewModel() {

  /**
   * Holds only plans whose enabled flag is set, and it stays an empty list until loadPlans
   * succeeds.
   */
  private val _plans = MutableStateFlow<List<SubscriptionPlanResponse>>(emptyList())
  val plans: StateFlow<List<SubscriptionPlanResponse>> = _plans.asStateFlow()

  private val _paymentState = MutableStateFlow<PaymentState>(PaymentState.Idle)
  val paymentState: StateFlow<PaymentState> = _paymentState.asStateFlow()

  /** Pending payment ID for status polling */
  private var pendingPaymentId: Long? = null

  /**
   * The value is read once when the view model is built, so a client config stored later does not
   * change it. A missing config gives false.
   */
  val isWebPaymentAvailable: StateFlow<Boolean> =
    MutableStateFlow(
      secureStorage.getClientConfig()?.showPayment == true,
    )

  fun loadPlans() {
    viewModelScope.launch {
      try {
        val response = api.getPlans()
        // On failure the exception is only logged, and the previous plan list stays in place.
        _plans.value = response.plans.filter { it.enabled }
        Log.d(TAG, "Loaded ${_plans.value.size} enabled plans")
      } catch (e: Exception) {
        Log.e(TAG, "Failed to load plans", e)
      }
    }
  }

  fun createPayment(planCode: String, billingPeriod: String) {
    viewModelScope.launch {
      // Loading is published before the network call, so the UI can block a second tap while the
      // invoice is being created.
      _paymentState.value = PaymentState.Loading

      try {
        val response =
          api.createInvoice(
            CreateInvoiceRequest(
              provider = "yookassa",
              planCode = planCode,
              billingPeriod = billingPeriod,
              returnUrl = "dradedex://payment/success",
            ),
          )

        Log.d(TAG, "Invoice created: id=${response.paymentId}, url=${response.paymentUrl}")
        // The ID is kept so that checkPendingPayment can verify this payment if the app is resumed
        // without a deep link.
        pendingPaymentId = response.paymentId

        _paymentState.value = PaymentState.OpenUrl(
          paymentId = response.paymentId,
          paymentUrl = response.paymentUrl,
        )
      } catch (e: HttpException) {
        // Reading the error body can throw, so the body is read defensively and cut to 200
        // characters for logging only; the user never sees it.
        val errorBody =
          try {
            e.response()?.errorBody()?.string()?.take(200) ?: ""
          } catch (_: Exception) {
            ""
          }
        // Known statuses map to fixed messages, for example 503 falls in the 500..599 range and
        // gives the "temporarily unavailable" text, while codes such as 404 show their number.
        val errorMsg =
          when {
            e.code() == 409 -> "У вас уже есть активная подписка"
            e.code() == 401 -> "Необходима авторизация"
            e.code() == 402 -> "Ошибка оплаты: недостаточно средств"
            e.code() in 500..599 -> "Сервис оплаты временно недоступен. Попробуйте позже"
            else -> "Ошибка оплаты (${e.code()})"
          }
        Log.e(TAG, "createInvoice HTTP ${e.code()}: $errorMsg | body=$errorBody")
        _paymentState.value = PaymentState.Error(errorMsg)
      } catch (e: Exception) {
        Log.e(TAG, "createInvoice failed", e)
        val errorMsg = e.message ?: "Ошибка оплаты"
        _paymentState.value = PaymentState.Error(errorMsg)
      }
    }
  }

  /**
   * Verify payment completion by polling its status.
   * Polls up to MAX_POLL_ATTEMPTS times with a linearly increasing delay.
   */
  fun onPaymentReturn(paymentId: Long) {
    viewModelScope.launch {
      // Verifying replaces OpenUrl, which stops checkPendingPayment from starting a second polling
      // loop while this one runs.
      _paymentState.value = PaymentState.Verifying
      try {
        var paymentCompleted = false

        for (attempt in 0 until MAX_POLL_ATTEMPTS) {
          val statusResponse = api.getPaymentStatus(paymentId)
          Log.d(TAG, "Poll attempt ${attempt + 1}: status=${statusResponse.status}")

          when (statusResponse.status) {
            "completed" -> {
              Log.i(TAG, "Payment completed! Refreshing all account data...")
              // Refresh subscription status
              subscriptionRepository.fetchSubscription()
              paymentCompleted = true
              break
            }
            "expired", "failed", "cancelled" -> {
              _paymentState.value = PaymentState.Error("Оплата не завершена (${statusResponse.status})")
              return@launch
            }
            // Any other status — continue polling with increasing delay
            else -> {
              // The delay grows by one base step on each attempt: 1 s after the first poll, up to
              // 15 s after the fifteenth, so the worst case waits 120 s in total, including the
              // wait after the last poll.
              delay((POLL_BASE_DELAY_MS * (attempt + 1)))
            }
          }
        }

        // Still not completed after all attempts — let SubscriptionRepository keep waiting for the update
        if (!paymentCompleted) {
          // The repository keeps polling on its own, and the message tells the user that
          // activation is still pending rather than failed.
          subscriptionRepository.setAwaitingUpdate(true)
          _paymentState.value = PaymentState.Error(
            "Платёж обрабатывается. Подписка активируется автоматически.",
          )
          return@launch
        }

        // Refresh user profile + dashboard (allowedGeos, deviceLimit, etc.)
        authRepository.fetchUser().onSuccess { user ->
          Log.d(TAG, "User refreshed after payment: plan=${user.plan}")

          // A failed user fetch skips the dashboard refresh without an error, and Success is still
          // set below.
          dashboardRepository.fetchDashboard(user.id).onSuccess { dashboard ->
            Log.d(
              TAG,
              "Dashboard refreshed after payment: plan=${dashboard.subscription.plan}, " +
                "allowedGeos=${dashboard.subscription.allowedGeos}, deviceLimit=${dashboard.subscription.deviceLimit}",
            )
          }.onFailure { e ->
            // Non-critical: the payment itself has completed
            Log.w(TAG, "Dashboard refresh after payment failed (non-critical): ${e.message}")
          }
        }

        _paymentState.value = PaymentState.Success
      } catch (e: Exception) {
        Log.e(TAG, "Payment verification failed", e)
        _paymentState.value = PaymentState.Error(
          e.message ?: "Ошибка проверки платежа",
        )
      }
    }
  }

  /**
   * Clearing the pending ID as well prevents a later resume from re-verifying an old invoice.
   */
  fun resetState() {
    _paymentState.value = PaymentState.Idle
    pendingPaymentId = null
  }

  /**
   * If a payment URL was opened and a payment is still pending, checks its status.
   */
  fun checkPendingPayment() {
    val paymentId = pendingPaymentId ?: return
    // Only the OpenUrl state means the user left for the payment page and has not been verified
    // yet; Verifying, Success and Error states are skipped.
    if (_paymentState.value is PaymentState.OpenUrl) {
      Log.d(TAG, "App resumed with pending payment $paymentId — checking status")
      onPaymentReturn(paymentId)
    }
  }

  /**
   * Works as a one-shot event: the UI opens the URL and then calls consumeAccountUrl so that it is
   * not opened again.
   */
  private val _accountUrl = MutableStateFlow<String?>(null)
  val accountUrl: StateFlow<String?> = _accountUrl.asStateFlow()

  fun openAccountWebsite() {
    viewModelScope.launch {
      try {
        // Request a one-time token (OTT) for deep link to account
        val encoder = queryMapJson
        // The request object is serialized with the shared JSON configuration so that its serial
        // names become the query parameter names.
        val fields =
          encoder.encodeToJsonElement(
            WebTokenRequest.serializer(),
            WebTokenRequest(returnUrl = "/dashboard", deviceId = deviceIdentity.deviceId),
          ).jsonObject

        // Primitives give their raw content, so a string comes without quotes; nested values
        // become JSON text; null fields are dropped. This makes the cast to non-null values hold.
        @Suppress("UNCHECKED_CAST")
        val queryMap =
          fields.entries.associate { (key, value) ->
            key to
              (
                when (value) {
                  is JsonNull -> null
                  is JsonPrimitive -> value.content
                  else -> value.toString()
                }
                )
          }.filterValues { it != null } as Map<String, String>

        val response = api.getWebToken(queryMap)
        Log.d(TAG, "OTT received")
        // Any failure, including an HTTP error, falls back to the fixed dashboard URL, so the user
        // always gets a page to open.
        _accountUrl.value = response.url
      } catch (e: Exception) {
        Log.w(TAG, "OTT request failed, using fallback URL", e)
        // Fallback: open the account page without a one-time token
        _accountUrl.value = ACCOUNT_FALLBACK_URL
      }
    }
  }

  fun consumeAccountUrl() {
    _accountUrl.value = null
  }

  /**
   * Deep link handler for web payment return.
   *
   * Flow:
   * 1. If `paymentId` is non-null — known payment → delegate to onPaymentReturn()
   * 2. If `paymentId` is null — unknown payment → refresh subscription, start adaptive polling
   */
  fun onWebPaymentReturn(paymentId: Long?) {
    // With a known ID, verification follows the same polling path as an in-app return.
    if (paymentId != null) {
      onPaymentReturn(paymentId)
      return
    }

    // No payment_id known
    viewModelScope.launch {
      // Awaiting-update mode is turned on before the fetch, so background polling starts even if
      // the refresh below throws.
      Log.d(TAG, "Web payment return without payment_id — refreshing subscription + starting adaptive polling")
      // Start adaptive polling in SubscriptionRepository
      subscriptionRepository.setAwaitingUpdate(true)

      // Immediate refresh
      try {
        // If this throws, the state is left unchanged and no error is shown; only a successful
        // subscription fetch leads to Success.
        subscriptionRepository.fetchSubscription()
        // Also refresh user + dashboard
        authRepository.fetchUser().onSuccess { user ->
          dashboardRepository.fetchDashboard(user.id)
        }
        // Show success immediately — adaptive polling keeps updating the subscription
        _paymentState.value = PaymentState.Success
      } catch (e: Exception) {
        Log.e(TAG, "Failed to refresh after web payment return", e)
      }
    }
  }

  companion object {
    private const val TAG = "DradeDex.PaymentVM"
    private const val ACCOUNT_FALLBACK_URL = "https://dradedex.pro/dashboard"
    /**
     * Together with POLL_BASE_DELAY_MS this limits one verification to about two minutes of
     * waiting.
     */
    private const val MAX_POLL_ATTEMPTS = 15
    private const val POLL_BASE_DELAY_MS = 1000L
  }
}
