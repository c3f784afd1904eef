package pro.dradedex.app.ui.account

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import pro.dradedex.app.auth.SessionEvent
import pro.dradedex.app.data.api.ApiTestGraph
import pro.dradedex.app.data.repository.DashboardRepositoryImpl
import pro.dradedex.app.data.repository.DeviceRepositoryImpl
import pro.dradedex.app.data.repository.SubscriptionRepositoryImpl
import pro.dradedex.app.domain.model.Plan
import pro.dradedex.app.domain.model.SubscriptionStatus
import pro.dradedex.app.ui.awaitMain

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountViewModelTest {
    private val server = ApiTestGraph.startBackend()

    @After
    fun tearDown() = server.close()

    /**
     * Account: the user, the subscription and the dashboard are shown; logout revokes the session
     * on the server, clears the storage and ends the session, which sends the app to login.
     */
    @Test
    fun showsAccountAndLogsOut() {
        val graph = ApiTestGraph(RuntimeEnvironment.getApplication())
        val user = runBlocking { graph.signUp(server, "account@mail.test") }
        val vm = AccountViewModel_Factory.newInstance(
            graph.authRepository, SubscriptionRepositoryImpl(graph.api), DashboardRepositoryImpl(graph.api),
            DeviceRepositoryImpl(graph.api, graph.deviceIdentity),
        )

        awaitMain { vm.subscription.value != null && vm.dashboard.value != null && vm.deviceListInfo.value != null }
        assertEquals("account@mail.test", vm.user.value?.email)
        assertEquals(Plan.FREE to SubscriptionStatus.EXPIRED, vm.subscription.value!!.plan to vm.subscription.value!!.status)
        assertEquals(1, vm.dashboard.value!!.subscription.deviceLimit)
        assertEquals(listOf(graph.deviceIdentity.getDeviceId()), vm.deviceListInfo.value!!.devices.map { it.deviceId })

        val events = mutableListOf<SessionEvent>()
        val watcher = CoroutineScope(Dispatchers.Main.immediate).launch { graph.sessionManager.sessionEvents.collect { events += it } }
        vm.logout()
        // The parallel server calls may end the session first (a call after the revoke gets 401);
        // logout's own event comes last either way.
        awaitMain { SessionEvent.SessionExpired("Logged out") in events }
        watcher.cancel()

        assertEquals(SessionEvent.SessionExpired("Logged out"), events.last())
        assertFalse(graph.secureStorage.isLoggedIn())
        assertNull(graph.secureStorage.getUser())
        assertEquals(emptySet<String>(), server.backend.user(user.id).devices.keys)
    }
}
