package pro.dradedex.app.ui.statistics

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.dradedex.app.appComponent
import pro.dradedex.app.appViewModel
import pro.dradedex.app.domain.model.TrafficStats
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.ui.awaitMain
import pro.dradedex.app.ui.signUp
import pro.dradedex.app.ui.startStandIn

@RunWith(RobolectricTestRunner::class)
class StatisticsViewModelTest {
    private val server = startStandIn()

    @After
    fun tearDown() = server.close()

    /**
     * Statistics and account usage: the session comes from the connection manager (idle here: no
     * time, no traffic), the month's traffic, the plan's limits and the devices from the dashboard.
     */
    @Test
    fun showsSessionDashboardAndDevices() {
        val app = appComponent()
        val user = signUp(app, server, "stats@mail.test")
        val vm = appViewModel<StatisticsViewModel>()

        // The wait accepts any planDeviceLimit from 0 up, so it ends as soon as that value is set,
        // even to 0.
        awaitMain { vm.dashboard.value != null && vm.deviceListInfo.value != null && vm.planDeviceLimit.value >= 0 }
        assertEquals(VpnState.Disconnected, vm.vpnState.value)
        assertEquals(TrafficStats(), vm.trafficStats.value)
        assertEquals(0L, vm.getConnectionDuration())
        assertEquals(user.id, vm.user.value?.id)
        val dashboard = vm.dashboard.value!!
        assertEquals(0.0, dashboard.traffic.usedGb, 0.0)
        assertEquals(1, dashboard.subscription.deviceLimit)
        // planDeviceLimit is expected to be 0 here while the dashboard's own limit is 1, so the
        // two values are checked separately.
        assertEquals(0, vm.planDeviceLimit.value)
        assertEquals(listOf(app.deviceIdentity().getDeviceId()), vm.deviceListInfo.value!!.devices.map { it.deviceId })
        assertNull(vm.devicesError.value)
    }
}
