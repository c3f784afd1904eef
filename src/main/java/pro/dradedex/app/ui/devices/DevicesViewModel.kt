/*
 * Keeps the devices screen's state in a single StateFlow, loading the account's devices from
 * DeviceRepository when created and whenever loadDevices is called. Each fetched device is mapped
 * to a DeviceItem flagged as current or not, and the online count and limit are read from the
 * repository. revokeDevice asks the repository to disconnect one device, then reloads the list and
 * raises revokeSuccess until clearRevokeSuccess is called. Every change replaces the state with a
 * copy, so fields not named keep their values.
 */
package pro.dradedex.app.ui.devices

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.sentry.android.core.SentryLogcatAdapter
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import pro.dradedex.app.data.local.DeviceIdentity
import pro.dradedex.app.domain.repository.DeviceRepository

@HiltViewModel
class DevicesViewModel @Inject constructor(
    private val deviceRepository: DeviceRepository,
    private val deviceIdentity: DeviceIdentity,
) : ViewModel() {

    companion object {
        private const val TAG = "DradeDex.DevicesVM"
    }

    /**
     * Only this ViewModel writes the state; the UI reads the read-only view exposed as state.
     */
    private val _state = MutableStateFlow(DevicesUiState())
    val state: StateFlow<DevicesUiState> = _state.asStateFlow()

    /**
     * getDeviceId is called once, on the first successful load, and the result is reused for every
     * later load.
     */
    private val currentDeviceId: String by lazy {
        deviceIdentity.getDeviceId()
    }

    /**
     * The default state already has isLoading true, so the UI shows loading until this first fetch
     * settles.
     */
    init {
        loadDevices()
    }

    fun loadDevices() {
        viewModelScope.launch {
            // Clearing error and revokeSuccess at the start means a retry never shows a message
            // left from an earlier call.
            _state.value = _state.value.copy(isLoading = true, error = null, revokeSuccess = false)
            // Sorting on a Boolean in descending order puts the item with isCurrent true first.
            // The sort is stable, so the other devices keep the repository's order.
            deviceRepository.fetchDevices()
                .onSuccess { dashboardDevices ->
                    val items = dashboardDevices.map { dd ->
                        DeviceItem(
                            deviceId = dd.deviceId,
                            name = dd.name,
                            platform = dd.platform,
                            isCurrent = dd.deviceId == currentDeviceId,
                            backendGeoCode = dd.backendGeoCode,
                            geoFlag = dd.geoFlag,
                            geoName = dd.geoName,
                            backendFqdn = dd.backendFqdn,
                            clientIp = dd.clientIp,
                            connectedAt = dd.connectedAt,
                        )
                    }.sortedByDescending { it.isCurrent }  // Current device first

                    // devicesOnline and deviceLimit come from the repository's own state flows,
                    // read after the fetch, rather than being counted from items.
                    _state.value = _state.value.copy(
                        devices = items,
                        isLoading = false,
                        devicesOnline = deviceRepository.devicesOnline.value,
                        deviceLimit = deviceRepository.deviceLimit.value,
                    )
                    Log.d(TAG, "Loaded ${items.size} devices")
                }
                .onFailure { e ->
                    SentryLogcatAdapter.e(TAG, "Failed to load devices: ${e.message}")
                    _state.value = _state.value.copy(
                        isLoading = false,
                        error = "Failed to load devices: ${e.message}",
                    )
                }
        }
    }

    fun revokeDevice(deviceId: String) {
        viewModelScope.launch {
            // isRevoking holds the id of the device being revoked, so the UI can mark that one
            // device, and it is null when nothing is in progress.
            _state.value = _state.value.copy(isRevoking = deviceId, error = null)
            deviceRepository.revokeDevice(deviceId)
                .onSuccess {
                    Log.i(TAG, "[OK] Device revoked: $deviceId")
                    // Started first: loadDevices clears revokeSuccess as it starts, which would
                    // otherwise hide the success message at once.
                    loadDevices()  // Refresh list after successful revoke
                    _state.value = _state.value.copy(
                        isRevoking = null,
                        revokeSuccess = true,
                    )
                }
                .onFailure { e ->
                    SentryLogcatAdapter.e(TAG, "Failed to revoke device: ${e.message}")
                    // On failure the list is not reloaded, so the device stays shown.
                    _state.value = _state.value.copy(
                        isRevoking = null,
                        error = "Failed to disconnect device: ${e.message}",
                    )
                }
        }
    }

    /**
     * Apart from the start of loadDevices, this is the only place that resets revokeSuccess.
     */
    fun clearRevokeSuccess() {
        _state.value = _state.value.copy(revokeSuccess = false)
    }
}
