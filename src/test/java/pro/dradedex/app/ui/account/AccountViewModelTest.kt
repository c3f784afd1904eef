package pro.dradedex.app.ui.account

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.dradedex.app.appComponent
import pro.dradedex.app.appViewModel
import pro.dradedex.app.auth.SessionEvent
import pro.dradedex.app.domain.model.Plan
import pro.dradedex.app.domain.model.SubscriptionStatus
import pro.dradedex.app.ui.awaitMain
import pro.dradedex.app.ui.signUp
import pro.dradedex.app.ui.startStandIn

@RunWith(RobolectricTestRunner::class)
class AccountViewModelTest {
    private val server = startStandIn()

    @After
    fun tearDown() = server.close()

    /**
     * Account: the user, the subscription and the dashboard are shown; logout revokes the session
     * on the server, clears the storage and ends the session, which sends the app to login.
     */
    @Test
    fun showsAccountAndLogsOut() {
        val app = appComponent()
        val user = signUp(app, server, "account@mail.test")
        val vm = appViewModel<AccountViewModel>()

        // The three load separately, so the test waits for each one.
        awaitMain { vm.subscription.value != null && vm.dashboard.value != null && vm.deviceListInfo.value != null }
        assertEquals("account@mail.test", vm.user.value?.email)
        // A new unpaid account shows the FREE plan with an EXPIRED status.
        assertEquals(Plan.FREE to SubscriptionStatus.EXPIRED, vm.subscription.value!!.plan to vm.subscription.value!!.status)
        // The unpaid account allows one device.
        assertEquals(1, vm.dashboard.value!!.subscription.deviceLimit)
        // Only the signing-up device is listed.
        assertEquals(listOf(app.deviceIdentity().getDeviceId()), vm.deviceListInfo.value!!.devices.map { it.deviceId })

        val events = mutableListOf<SessionEvent>()
        // The collector runs on the main looper, which awaitMain drives, and starts before logout
        // so no event is missed.
        val watcher = CoroutineScope(Dispatchers.Main.immediate).launch { app.sessionManager().sessionEvents.collect { events += it } }
        vm.logout()
        // The parallel server calls may end the session first (a call after the revoke gets 401);
        // logout's own event comes last either way.
        awaitMain { SessionEvent.SessionExpired("Logged out") in events }
        // Cancelled so the collector does not outlive the test.
        watcher.cancel()

        assertEquals(SessionEvent.SessionExpired("Logged out"), events.last())
        assertFalse(app.secureStorage().isLoggedIn())
        assertNull(app.secureStorage().getUser())
        // The logout removed this device on the server too.
        assertEquals(emptySet<String>(), server.backend.user(user.id).devices.keys)
    }
}
