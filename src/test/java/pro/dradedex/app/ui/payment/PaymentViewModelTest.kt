package pro.dradedex.app.ui.payment

import android.app.Activity
import android.content.Intent
import android.os.Looper
import dagger.hilt.EntryPoints
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pro.dradedex.app.appComponent
import pro.dradedex.app.appViewModel
import pro.dradedex.app.domain.model.Plan
import pro.dradedex.app.ui.awaitMain
import pro.dradedex.app.ui.main.MainActivity
import pro.dradedex.app.ui.main.MainActivity_GeneratedInjector
import pro.dradedex.app.ui.signUp
import pro.dradedex.app.ui.startStandIn
import pro.dradedex.app.util.PaymentBrowser

@RunWith(RobolectricTestRunner::class)
class PaymentViewModelTest {
    private val server = startStandIn()

    @After
    fun tearDown() = server.close()

    /**
     * Payment: the plans load, the invoice's page opens in the browser, and the return polls the
     * status. An unpaid invoice stays unpaid and the plan stays Free; only the test's own call on
     * the stand-in pays it, and the next return then activates the plan.
     */
    @Test
    fun invoiceOpensInBrowserAndStaysUnpaidUntilPaid() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val app = appComponent()
        // Signed up without a plan, so the account starts on Free.
        val user = signUp(app, server, "payer@mail.test")
        val vm = appViewModel<PaymentViewModel>()
        // The app's SubscriptionRepository, as Hilt injects it into MainActivity.
        val subscriptions = Robolectric.buildActivity(MainActivity::class.java).get()
            .also { EntryPoints.get(it, MainActivity_GeneratedInjector::class.java).injectMainActivity(it) }.subscriptionRepository

        vm.loadPlans()
        awaitMain { vm.plans.value.isNotEmpty() }
        // Only the paid tiers are offered, in this order.
        assertEquals(listOf("basic", "premium"), vm.plans.value.map { it.tier })

        vm.createPayment("premium", "monthly")
        awaitMain { vm.paymentState.value is PaymentState.OpenUrl }
        val invoice = vm.paymentState.value as PaymentState.OpenUrl
        PaymentBrowser.openPaymentPage(activity, invoice.paymentUrl)
        val page = shadowOf(activity).nextStartedActivity
        // Opening the page starts a plain ACTION_VIEW on the backend's /pay page for this invoice.
        assertEquals(Intent.ACTION_VIEW to "${server.baseUrl}/pay/${invoice.paymentId}", page.action to page.dataString)

        // The return deep link; the polls wait 1 s, 2 s, ... on the main looper's clock.
        vm.onWebPaymentReturn(invoice.paymentId)
        // Each check moves the looper clock 1 s so the growing poll delays fire. 30 s of wall time
        // bounds the polling until it gives up with Error.
        awaitMain(30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            vm.paymentState.value is PaymentState.Error
        }
        // After the polls give up, the subscription is still marked as awaiting an update.
        assertTrue(subscriptions.awaitingUpdate.value)
        assertEquals("pending", server.backend.invoice(invoice.paymentId)!!.status)
        assertEquals("free", server.backend.effectivePlan(server.backend.user(user.id)))

        // Only this call pays the invoice. Nothing the app does marks it paid.
        server.backend.markPaid(invoice.paymentId)
        // A second return polls again and now finds the invoice paid.
        vm.onWebPaymentReturn(invoice.paymentId)
        awaitMain { vm.paymentState.value is PaymentState.Completed }
        assertTrue((vm.paymentState.value as PaymentState.Completed).success)
        assertEquals(Plan.PREMIUM, app.secureStorage().getUser()?.plan)
    }
}
