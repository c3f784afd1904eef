package pro.dradedex.app.ui.servers

import androidx.lifecycle.viewModelScope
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
import pro.dradedex.app.domain.model.Plan
import pro.dradedex.app.ui.home.HomeViewModel
import pro.dradedex.app.ui.awaitMain
import pro.dradedex.app.ui.signUp
import pro.dradedex.app.ui.startStandIn

@RunWith(RobolectricTestRunner::class)
class ServersViewModelTest {
    private val server = startStandIn()

    @After
    fun tearDown() = server.close()

    /**
     * Servers: a Basic subscriber sees every geo of the client config, premium ones marked, the
     * plan and the allowed geos that lock the rest; a choice while the VPN is idle is stored for
     * the next connect and leaves the connection manager's server and auto-geo alone.
     */
    @Test
    fun listsConfigGeosAndStoresSelection() {
        val app = appComponent()
        signUp(app, server, "servers@example.com", plan = "basic")
        val vcm = app.vpnConnectionManager()

        appViewModel<HomeViewModel>() // loads the dashboard, as the main screen does
        val vm = appViewModel<ServersViewModel>()
        // Collected in the view model's own scope so userPlan and allowedGeos keep updating; the
        // wait below needs both values and this subscription ends with the view model.
        vm.viewModelScope.launch { vm.userPlan.collect {} }
        vm.viewModelScope.launch { vm.allowedGeos.collect {} }
        // The wait ends only when all three hold; a plan still at FREE counts as not loaded, which
        // this Basic account should never show.
        awaitMain { vm.servers.value.isNotEmpty() && vm.allowedGeos.value.isNotEmpty() && vm.userPlan.value != Plan.FREE }

        val servers = vm.servers.value
        assertEquals(listOf("DE", "NL", "FI", "US", "JP"), servers.map { it.countryCode })
        // US and JP carry min_tier 2, above Basic's maxTier of 1, so only they are marked premium.
        assertEquals(listOf("US", "JP"), servers.filter { it.premiumOnly }.map { it.countryCode })
        assertEquals(Plan.BASIC, vm.userPlan.value)
        // Basic's maxTier 1 admits the three tier-1 geos, still lower case as the backend sends
        // them.
        assertEquals(listOf("de", "nl", "fi"), vm.allowedGeos.value)

        val nl = servers.first { it.countryCode == "NL" }
        vm.applyServerSelection(nl)
        assertEquals(nl.id, vm.selectedServerId.value)
        assertEquals(nl.id, app.serverRepository().getSelectedServerId())
        assertEquals(listOf("NL"), vm.recentCountryCodes.value)
        // With the VPN idle, the choice only goes to storage: the connection manager keeps no
        // server and no auto-geo.
        assertNull(vcm.currentServer.value)
        assertFalse(vcm.autoGeo)
    }
}
