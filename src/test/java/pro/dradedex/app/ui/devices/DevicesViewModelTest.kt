package pro.dradedex.app.ui.devices

import android.app.Application
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import pro.dradedex.app.ui.AccountUiGraph
import pro.dradedex.app.ui.startStandIn
import pro.dradedex.app.ui.awaitMain

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DevicesViewModelTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = startStandIn()

    @After
    fun tearDown() = server.close()

    /** Devices: the account's devices are listed with this one first; disconnecting another signs it out on the server. */
    @Test
    fun listsDevicesAndRevokesAnother() {
        val graph = AccountUiGraph(context, server)
        val auth = graph.signIn("devices@example.com")
        graph.loginElsewhere("devices@example.com", "laptop-1", "Laptop")
        val vm = DevicesViewModel_Factory.newInstance(graph.deviceRepository, graph.deviceIdentity)

        awaitMain { !vm.state.value.isLoading }
        val listed = vm.state.value.devices
        assertEquals(listOf(graph.deviceIdentity.getDeviceId(), "laptop-1"), listed.map { it.deviceId })
        assertTrue(listed.first().isCurrent)

        vm.revokeDevice("laptop-1")
        awaitMain { vm.state.value.revokeSuccess && !vm.state.value.isLoading }
        assertEquals(listOf(graph.deviceIdentity.getDeviceId()), vm.state.value.devices.map { it.deviceId })
        assertEquals(setOf(graph.deviceIdentity.getDeviceId()), server.backend.user(auth.user.id).devices.keys)
    }

    /** When the server refuses revoke, the repository removes the device instead. */
    @Test
    fun revokeFallsBackToRemove() {
        MockWebServer().use { mock ->
            mock.enqueue(MockResponse().setBody("""{"devices":[],"device_limit":1,"devices_online":0}"""))
            mock.enqueue(MockResponse().setResponseCode(404).setBody("""{"error":"Not found"}"""))
            mock.enqueue(MockResponse().setBody("""{"status":"ok"}"""))
            mock.enqueue(MockResponse().setBody("""{"devices":[],"device_limit":1,"devices_online":0}"""))
            mock.enqueue(MockResponse().setBody("""{"devices":[],"device_limit":1,"devices_online":0}"""))
            val graph = AccountUiGraph(context, null, mock.url("").toString().trimEnd('/'))
            val vm = DevicesViewModel_Factory.newInstance(graph.deviceRepository, graph.deviceIdentity)
            awaitMain { !vm.state.value.isLoading }

            vm.revokeDevice("old-phone")
            awaitMain { vm.state.value.revokeSuccess }

            mock.takeRequest()
            assertEquals("/v1/auth/devices/revoke?device_id=old-phone", mock.takeRequest().path)
            assertEquals("/v1/auth/devices/old-phone/remove", mock.takeRequest().path)
            assertNull(vm.state.value.error)
        }
    }
}
