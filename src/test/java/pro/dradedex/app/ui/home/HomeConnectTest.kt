package pro.dradedex.app.ui.home

import android.app.Application
import io.nekohasekai.sfa.database.Settings
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import pro.dradedex.app.data.repository.DashboardRepositoryImpl
import pro.dradedex.app.data.repository.SubscriptionRepositoryImpl
import pro.dradedex.app.ui.appComponent
import pro.dradedex.app.ui.awaitMain
import pro.dradedex.app.ui.signUp
import pro.dradedex.app.ui.startStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeConnectTest {
    private val server = startStandIn()

    @After
    fun tearDown() = server.close()

    /**
     * Home's power button with no server picked hands the first server of the list to the
     * connection manager, which fetches the credentials from the backend and writes the profile
     * before it asks for the VPN service (the service itself does not run here).
     */
    @Test
    fun powerButtonHandsConnectToManager() {
        val app = appComponent(RuntimeEnvironment.getApplication())
        signUp(app, server, "connect@example.com", plan = "basic")
        val api = app.dradeDexApi()
        val vcm = app.vpnConnectionManager()
        val vm = HomeViewModel(
            app.serverRepository(), vcm, app.authRepository(),
            SubscriptionRepositoryImpl(api), DashboardRepositoryImpl(api), app.secureStorage(),
        )

        vm.toggleConnection()
        awaitMain { runBlocking { app.profileBridge().getActiveProfile() } != null }

        assertEquals("geo_de", vcm.currentServer.value!!.id)
        assertTrue(Settings.vpnIntendedOn)
    }
}
