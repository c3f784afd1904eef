/*
 * Backs the server list screen by exposing, as StateFlows, the server list, the chosen server id,
 * a loading flag, up to three recent country codes, the user's plan and the allowed geos, all fed
 * from the repositories and secure storage. Construction starts collecting the server list and
 * reads the saved selection once. A selection goes through selectServer, which persists the id and
 * updates the recents. applyServerSelection also asks the connection manager for a live server
 * switch when the VPN is active. Refreshing and pinging each replace the whole list value instead
 * of changing entries in place.
 */
package pro.dradedex.app.ui.servers

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.sentry.android.core.SentryLogcatAdapter
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import pro.dradedex.app.data.local.SecureStorage
import pro.dradedex.app.domain.model.Plan
import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.domain.repository.DashboardRepository
import pro.dradedex.app.domain.repository.ServerRepository
import pro.dradedex.app.service.VpnConnectionManager

@HiltViewModel
class ServersViewModel @Inject constructor(
    private val serverRepository: ServerRepository,
    private val secureStorage: SecureStorage,
    private val dashboardRepository: DashboardRepository,
    private val vpnConnectionManager: VpnConnectionManager,
) : ViewModel() {

    private val _servers = MutableStateFlow<List<Server>>(emptyList())
    val servers: StateFlow<List<Server>> = _servers.asStateFlow()

    private val _selectedServerId = MutableStateFlow<String?>(null)
    val selectedServerId: StateFlow<String?> = _selectedServerId.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _recentCountryCodes = MutableStateFlow<List<String>>(emptyList())
    val recentCountryCodes: StateFlow<List<String>> = _recentCountryCodes.asStateFlow()

    /**
     * Falls back to FREE both when no user is stored and before the first emission.
     * WhileSubscribed(5_000) keeps the upstream running for five seconds after the last collector
     * leaves, so a short UI rebuild does not restart it.
     */
    val userPlan: StateFlow<Plan> = secureStorage.user
        .map { user -> user?.plan ?: Plan.FREE }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), Plan.FREE)

    /**
     * Becomes an empty list when either the dashboard or its subscription is null.
     */
    val allowedGeos: StateFlow<List<String>> = dashboardRepository.dashboard
        .map { dashboard -> dashboard?.subscription?.allowedGeos ?: emptyList() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * loadServers only launches a coroutine and returns, while loadSelectedServer runs
     * synchronously, so the saved id can be set before any server list arrives.
     */
    init {
        loadServers()
        loadSelectedServer()
    }

    private fun loadServers() {
        viewModelScope.launch {
            try {
                _isLoading.value = true
                // The collector keeps running for every later emission until viewModelScope is
                // cancelled. The loading flag is cleared on the first emission and stays cleared
                // afterward.
                serverRepository.getServers().collect { serverList ->
                    _servers.value = serverList
                    _isLoading.value = false
                }
            } catch (e: Exception) {
                _isLoading.value = false
                SentryLogcatAdapter.e(TAG, "loadServers failed", e)
            }
        }
    }

    private fun loadSelectedServer() {
        _selectedServerId.value = serverRepository.getSelectedServerId()
    }

    fun selectServer(server: Server?) {
        _selectedServerId.value = server?.id
        serverRepository.saveSelectedServer(server?.id)
        // A null server clears and persists the selection but leaves the recents unchanged. With
        // recents [DE, FR, US], picking FR gives [FR, DE, US], and then picking JP gives [JP, FR,
        // DE].
        val countryCode = server?.countryCode ?: return
        // Most recent first, without duplicates, at most three entries.
        _recentCountryCodes.value =
            (listOf(countryCode) + _recentCountryCodes.value.filter { it != countryCode }).take(3)
    }

    /**
     * Persists the selected server and, if the VPN is active, applies it to
     * the connection.
     *
     * - If VPN is idle (Disconnected) or in error: just persists the choice.
     * - If VPN is active (Connecting/Connected/Reconnecting/Disconnecting):
     *   asks [VpnConnectionManager] to switch to the selected server.
     *
     * Passing null selects automatic geo choice.
     */
    fun applyServerSelection(server: Server?) {
        selectServer(server)
        // Reads a single snapshot of the state, and any state other than the four listed counts as
        // idle.
        val current = vpnConnectionManager.vpnState.value
        val isLive = current is pro.dradedex.app.domain.model.VpnState.Connected ||
                current is pro.dradedex.app.domain.model.VpnState.Connecting ||
                current is pro.dradedex.app.domain.model.VpnState.Reconnecting ||
                current is pro.dradedex.app.domain.model.VpnState.Disconnecting
        if (!isLive) return
        if (server == null) {
            // No concrete server picked: enable auto-geo and reconnect through
            // the first online server as seed.
            vpnConnectionManager.setAutoGeo(true)
            // Skips offline servers and the entry whose id is "auto". If no server qualifies,
            // auto-geo has already been switched on but no reconnect is requested.
            val seed = _servers.value.firstOrNull { it.online && it.id != "auto" } ?: run {
                SentryLogcatAdapter.w(TAG, "applyServerSelection(Auto): no online seed server for reconnect")
                return
            }
            Log.i(TAG, "applyServerSelection(Auto): reconnect seed=${seed.countryCode} isAutoGeo=true")
            vpnConnectionManager.requestSwitchServer(seed)
            return
        }
        // Auto-geo is turned off before the switch request, so the manager treats the chosen
        // server as fixed.
        vpnConnectionManager.setAutoGeo(false)
        vpnConnectionManager.requestSwitchServer(server)
    }

    fun refreshServers() {
        viewModelScope.launch {
            _isLoading.value = true
            // A failed result keeps the previous list, and the loading flag is cleared in either
            // case.
            serverRepository.refreshServers().onSuccess { serverList ->
                _servers.value = serverList
            }
            _isLoading.value = false
        }
    }

    fun pingAllServers() {
        viewModelScope.launch {
            try {
                val currentServers = _servers.value
                val pingResults = serverRepository.pingAllServers(currentServers)
                // Each server without an entry in the results gets a ping of -1. The ping values
                // are written onto the list snapshot taken before pinging started.
                val updatedServers = currentServers.map { server ->
                    server.copy(ping = pingResults[server.id] ?: -1)
                }
                _servers.value = updatedServers
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "pingAllServers failed", e)
            }
        }
    }

    private companion object {
        const val TAG = "DradeDex.ServersVM"
    }
}
