/*
 * Backs a settings UI. Boolean toggles and the selected protocol are loaded from an injected
 * SharedPreferences, and the gateway flags from SecureStorage, and each is exposed as a StateFlow.
 * Setters write the new value to storage and update the matching flow. Gateway changes are also
 * pushed to VpnConnectionManager in a coroutine. A one-slot SharedFlow tells the UI to open system
 * VPN settings, either on request or when the kill switch is turned on. Connection log flows are
 * passed through from ConnectionLogger.
 */
package pro.dradedex.app.ui.settings

import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.nekohasekai.sfa.database.Settings
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import pro.dradedex.app.data.local.SecureStorage
import pro.dradedex.app.domain.model.ConnectionLog
import pro.dradedex.app.domain.model.ConnectionLogEntry
import pro.dradedex.app.service.ConnectionLogger
import pro.dradedex.app.service.VpnConnectionManager

@HiltViewModel
class SettingsViewModel @Inject constructor(
    @Named("secure") private val prefs: SharedPreferences,
    private val connectionLogger: ConnectionLogger,
    private val secureStorage: SecureStorage,
    private val vpnConnectionManager: VpnConnectionManager
) : ViewModel() {

    /**
     * Filled by loadSettings at construction. When a key is missing, connect-on-boot and kill
     * switch default to off and notifications to on.
     */
    private val _settings = MutableStateFlow(loadSettings())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    /** Whether a gateway is configured. */
    private val _hasGateway = MutableStateFlow(secureStorage.hasGateway())
    val hasGateway: StateFlow<Boolean> = _hasGateway.asStateFlow()

    /** Whether the user chose to use the configured gateway. */
    private val _useGateway = MutableStateFlow(secureStorage.isUseGateway())
    val useGateway: StateFlow<Boolean> = _useGateway.asStateFlow()

    private fun loadSettings() = AppSettings(
        connectOnBoot = prefs.getBoolean(KEY_CONNECT_ON_BOOT, false),
        killSwitch = prefs.getBoolean(KEY_KILL_SWITCH, false),
        notificationsEnabled = prefs.getBoolean(KEY_NOTIFICATIONS, true)
    )

    /**
     * Falls back to "hysteria2-lb" when no protocol is stored. That default is not written to
     * prefs until setProtocol runs.
     */
    private val _selectedProtocol = MutableStateFlow(
        prefs.getString(KEY_PROTOCOL, null) ?: "hysteria2-lb"
    )
    val selectedProtocol: StateFlow<String> = _selectedProtocol.asStateFlow()

    val connectionLogEntries: StateFlow<List<ConnectionLogEntry>> = connectionLogger.entries
    val currentConnectionLog: StateFlow<ConnectionLog?> = connectionLogger.currentLog

    /**
     * There is no replay and the buffer holds one event, so tryEmit never suspends. An event
     * emitted while the buffer is full, or while no collector is subscribed, is not delivered.
     */
    private val _openVpnSettings = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val openVpnSettings: SharedFlow<Unit> = _openVpnSettings.asSharedFlow()

    fun requestOpenVpnSettings() {
        _openVpnSettings.tryEmit(Unit)
    }

    /**
     * Re-read the presence flag from secureStorage.
     *
     * If the Gateway was just cleared while the toggle was on, persist the
     * toggle back to false so we don't end up in a latched state.
     */
    fun refreshGatewayAvailability() {
        // Only the case of no gateway while gateway use is still on leads to setUseGateway(false),
        // which also updates storage and VpnConnectionManager.
        _hasGateway.value = secureStorage.hasGateway()
        if (!_hasGateway.value && _useGateway.value) {
            setUseGateway(false)
        }
    }

    /** Persist the user's gateway-mode choice and apply it. */
    fun setUseGateway(enabled: Boolean) {
        // Storage and the flow both change before applyGatewayMode runs. A failed apply therefore
        // leaves the new choice persisted and visible.
        secureStorage.setUseGateway(enabled)
        _useGateway.value = enabled
        Log.i(TAG, "Gateway mode ${if (enabled) "enabled" else "disabled"}")
        // Apply the new mode in viewModelScope, also when it was disabled.
        viewModelScope.launch {
            try {
                // A failure here is only logged. There is no retry, and the stored flag is not
                // rolled back.
                vpnConnectionManager.applyGatewayMode(enabled)
            } catch (e: Exception) {
                Log.e(TAG, "applyGatewayMode failed", e)
            }
        }
    }

    fun setProtocol(protocol: String) {
        // apply() writes to disk asynchronously, but the preference reads and the flow show the
        // new id at once. Any string is stored as given.
        prefs.edit().putString(KEY_PROTOCOL, protocol).apply()
        _selectedProtocol.value = protocol
        Log.i(TAG, "Protocol changed to: $protocol")
    }

    /**
     * The key is matched against these literal names, not the KEY_ constants. An unknown key
     * changes no flow, and apply() still runs on an empty editor.
     */
    fun updateSetting(key: String, value: Boolean) {
        val p = prefs.edit()
        when (key) {
            "connectOnBoot" -> {
                p.putBoolean(KEY_CONNECT_ON_BOOT, value)
                _settings.value = _settings.value.copy(connectOnBoot = value)
            }
            "killSwitch" -> {
                p.putBoolean(KEY_KILL_SWITCH, value)
                _settings.value = _settings.value.copy(killSwitch = value)
                // Only turning the kill switch on asks the UI to open VPN settings. Turning it off
                // emits nothing.
                if (value) {
                    _openVpnSettings.tryEmit(Unit)
                }
            }
            "notificationsEnabled" -> {
                p.putBoolean(KEY_NOTIFICATIONS, value)
                _settings.value = _settings.value.copy(notificationsEnabled = value)
                // Apply immediately
                Settings.dynamicNotification = value
            }
        }
        // A single apply() commits whichever put the matched branch made.
        p.apply()
    }

    companion object {
        private const val TAG = "DradeDex.SettingsVM"
        /**
         * These are the stored preference names. Changing one means values saved under the old
         * name are no longer read.
         */
        const val KEY_CONNECT_ON_BOOT = "setting_connect_on_boot"
        const val KEY_KILL_SWITCH = "setting_kill_switch"
        const val KEY_NOTIFICATIONS = "setting_notifications"
        const val KEY_PROTOCOL = "setting_protocol"
    }
}
