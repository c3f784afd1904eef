package pro.dradedex.app.ui.statistics

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import pro.dradedex.app.data.api.ApiTestGraph
import pro.dradedex.app.data.local.BypassPolicyStore
import pro.dradedex.app.data.repository.DashboardRepositoryImpl
import pro.dradedex.app.data.repository.DeviceRepositoryImpl
import pro.dradedex.app.di.NetworkModule
import pro.dradedex.app.domain.model.TrafficStats
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.service.ConnectionLogger
import pro.dradedex.app.service.LibboxAuthServiceProvider
import pro.dradedex.app.service.LibboxSecureTokenStore
import pro.dradedex.app.service.ProfileBridge
import pro.dradedex.app.service.PurgeCoordinator
import pro.dradedex.app.service.TokenRefreshAlarmManager
import pro.dradedex.app.service.TunOwnershipSupervisor
import pro.dradedex.app.service.VpnConnectionManager
import pro.dradedex.app.service.VpnCredentialManager
import pro.dradedex.app.ui.awaitMain

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StatisticsViewModelTest {
    private val server = ApiTestGraph.startBackend()

    @After
    fun tearDown() = server.close()

    /**
     * Statistics and account usage: the session comes from the connection manager (idle here: no
     * time, no traffic), the month's traffic, the plan's limits and the devices from the dashboard.
     */
    @Test
    fun showsSessionDashboardAndDevices() {
        val context = RuntimeEnvironment.getApplication()
        val graph = ApiTestGraph(context)
        val user = runBlocking { graph.signUp(server, "stats@mail.test") }
        val dashboards = DashboardRepositoryImpl(graph.api)
        val tun = TunOwnershipSupervisor(context)
        val vcm = VpnConnectionManager(
            context,
            ProfileBridge(context, graph.json, graph.secureStorage, graph.prefs, BypassPolicyStore(context)),
            VpnCredentialManager(graph.secureStorage, graph.deviceIdentity, graph.authRepository, Dispatchers.IO),
            graph.secureStorage, graph.authRepository,
            LibboxAuthServiceProvider(LibboxSecureTokenStore(graph.secureStorage), graph.secureStorage, graph.deviceIdentity),
            graph.sessionManager, ConnectionLogger(), graph.api, graph.deviceIdentity, dashboards,
            TokenRefreshAlarmManager(context, graph.secureStorage), tun, PurgeCoordinator(tun),
            NetworkModule.provideConnectionPool(),
        )
        val vm = StatisticsViewModel_Factory.newInstance(
            vcm, graph.authRepository, dashboards, DeviceRepositoryImpl(graph.api, graph.deviceIdentity)
        )

        awaitMain { vm.dashboard.value != null && vm.deviceListInfo.value != null && vm.planDeviceLimit.value >= 0 }
        assertEquals(VpnState.Disconnected, vm.vpnState.value)
        assertEquals(TrafficStats(), vm.trafficStats.value)
        assertEquals(0L, vm.getConnectionDuration())
        assertEquals(user.id, vm.user.value?.id)
        val dashboard = vm.dashboard.value!!
        assertEquals(0.0, dashboard.traffic.usedGb, 0.0)
        assertEquals(1, dashboard.subscription.deviceLimit)
        assertEquals(0, vm.planDeviceLimit.value)
        assertEquals(listOf(graph.deviceIdentity.getDeviceId()), vm.deviceListInfo.value!!.devices.map { it.deviceId })
        assertNull(vm.devicesError.value)
    }
}
