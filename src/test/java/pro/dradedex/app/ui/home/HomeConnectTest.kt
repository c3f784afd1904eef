package pro.dradedex.app.ui.home

import io.nekohasekai.sfa.database.Settings
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.dradedex.app.appComponent
import pro.dradedex.app.appViewModel
import pro.dradedex.app.ui.awaitMain
import pro.dradedex.app.ui.signUp
import pro.dradedex.app.ui.startStandIn

@RunWith(RobolectricTestRunner::class)
class HomeConnectTest {
    private val server = startStandIn()

    @After
    fun tearDown() {
        // Settings outlives the test, so vpnIntendedOn is reset here or the next test would start
        // with the VPN meant to be on.
        Settings.vpnIntendedOn = false
        server.close()
    }

    /**
     * Home's power button with no server picked hands the first server of the list to the
     * connection manager, which fetches the credentials from the backend and writes the profile
     * before it asks for the VPN service (the service itself does not run here).
     */
    @Test
    fun powerButtonHandsConnectToManager() {
        val app = appComponent()
        signUp(app, server, "connect@example.com", plan = "basic")
        val vm = appViewModel<HomeViewModel>()

        vm.toggleConnection()
        // The active profile appearing shows that the manager fetched the credentials and wrote
        // the profile. Only then is it safe to read its server.
        awaitMain { runBlocking { app.profileBridge().getActiveProfile() } != null }

        // No server was picked, so the manager was handed geo_de as the first of the list.
        assertEquals("geo_de", app.vpnConnectionManager().currentServer.value!!.id)
        assertTrue(Settings.vpnIntendedOn)
    }
}
