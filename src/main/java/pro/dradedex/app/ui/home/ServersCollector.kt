package pro.dradedex.app.ui.home

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import pro.dradedex.app.domain.model.Server

/**
 * Collects the loaded server list.
 */
internal class ServersCollector(
    private val viewModel: HomeViewModel,
) : FlowCollector<List<Server>> {
    /**
     * A successful load clears any earlier error and the loading flag before the selection is
     * restored.
     */
    override suspend fun emit(value: List<Server>) {
        Log.d("DradeDex.HomeVM", "Loaded ${value.size} servers")
        viewModel.servers = value
        viewModel._isLoading.value = false
        viewModel._error.value = null

        // This only sets null to null and changes nothing.
        if (viewModel._selectedServer.value == null) {
            viewModel._selectedServer.value = null
        }

        // Refresh the quick-connect list
        viewModel.updateQuickConnectServers()

        // Restore the saved selected server
        viewModel.loadSelectedServer()

        // Measure ping for the selected server
        viewModel.pingSelectedServer()
    }
}
