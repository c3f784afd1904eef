/*
 * Tests DevicesViewModel two ways. The first runs against the ApiServer with the account signed in
 * on a second device, and checks the listing order and that a revoke takes effect both in the view
 * model and on the server. The second binds a MockWebServer to the same port, where revoke answers
 * 404. It checks that the repository then calls the remove endpoint and reports success with no
 * error.
 */
package pro.dradedex.app.ui.devices

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.dradedex.app.PASSWORD
import pro.dradedex.app.appComponent
import pro.dradedex.app.appViewModel
import pro.dradedex.app.ui.awaitMain
import pro.dradedex.app.ui.signUp
import pro.dradedex.app.ui.startStandIn

@RunWith(RobolectricTestRunner::class)
class DevicesViewModelTest {
    private val app = appComponent()

    /** Devices: the account's devices are listed with this one first; disconnecting another signs it out on the server. */
    @Test
    fun listsDevicesAndRevokesAnother() = startStandIn().use { server ->
        val user = signUp(app, server, "devices@example.com")
        val laptop = mapOf("email" to "devices@example.com", "password" to PASSWORD, "device_id" to "laptop-1", "device_name" to "Laptop")
        // Logging in with another device_id adds a second device to the account; the response is
        // not used.
        runBlocking { app.dradeDexApi().loginWithEmail(laptop) } // the account signed in on another device
        val vm = appViewModel<DevicesViewModel>()
        val here = app.deviceIdentity().getDeviceId()

        awaitMain { !vm.state.value.isLoading }
        val listed = vm.state.value.devices
        // This install is listed first, then the laptop.
        assertEquals(listOf(here, "laptop-1"), listed.map { it.deviceId })
        assertTrue(listed.first().isCurrent)

        vm.revokeDevice("laptop-1")
        // Waits for the reload after the revoke to finish as well as for the success flag.
        awaitMain { vm.state.value.revokeSuccess && !vm.state.value.isLoading }
        assertEquals(listOf(here), vm.state.value.devices.map { it.deviceId })
        // On the server only this install's device remains.
        assertEquals(setOf(here), server.backend.user(user.id).devices.keys)
    }

    /** When the server refuses revoke, the repository removes the device instead. */
    @Test
    fun revokeFallsBackToRemove() = MockWebServer().use { mock ->
        mock.dispatcher = object : Dispatcher() {
            // Routes by path substring; every other request, such as the initial list load, gets
            // an empty device list so loading ends.
            override fun dispatch(request: RecordedRequest) = when {
                "/revoke" in request.path!! -> MockResponse().setResponseCode(404).setBody("""{"error":"Not found"}""")
                "/remove" in request.path!! -> MockResponse().setBody("""{"status":"ok"}""")
                else -> MockResponse().setBody("""{"devices":[],"device_limit":1,"devices_online":0}""")
            }
        }
        // Bound to the port the app's API uses, so the app's calls reach this server.
        mock.start(Integer.getInteger("dradedex.stub.port")!!) // in the backend's place
        val vm = appViewModel<DevicesViewModel>()
        awaitMain { !vm.state.value.isLoading }

        vm.revokeDevice("old-phone")
        awaitMain { vm.state.value.revokeSuccess }

        // Takes every recorded request in order and keeps only those naming the device, which
        // drops the list calls.
        val calls = List(mock.requestCount) { mock.takeRequest().path!! }.filter { "old-phone" in it }
        // Revoke is tried first, and only after its 404 is remove called.
        assertEquals(listOf("/v1/auth/devices/revoke?device_id=old-phone", "/v1/auth/devices/old-phone/remove"), calls)
        // The refused revoke does not surface as an error.
        assertNull(vm.state.value.error)
    }
}
