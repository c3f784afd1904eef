package pro.dradedex.app.data.repository

import android.util.Log
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import pro.dradedex.app.data.api.DradeDexApi
import pro.dradedex.app.data.local.DeviceIdentity
import pro.dradedex.app.domain.model.DashboardDevice
import pro.dradedex.app.domain.repository.DeviceRepository
import pro.dradedex.app.service.GeoResolver
import pro.dradedex.app.util.SentryReporter

/**
 * Implementation of [DeviceRepository] — fetches devices from the backend.
 *
 * Maps [DeviceDto] → [DashboardDevice], enriching with local [DeviceIdentity]
 * so the current device gets its local name and platform when the backend
 * reports them as unknown.
 */
@Singleton
class DeviceRepositoryImpl @Inject constructor(
    private val api: DradeDexApi,
    private val deviceIdentity: DeviceIdentity,
) : DeviceRepository {

    // ── Reactive State ──────────────────────────────────────

    private val _devices = MutableStateFlow<List<DashboardDevice>>(emptyList())
    override val devices: StateFlow<List<DashboardDevice>> = _devices.asStateFlow()

    private val _devicesOnline = MutableStateFlow(0)
    override val devicesOnline: StateFlow<Int> = _devicesOnline.asStateFlow()

    /**
     * Until the first successful fetch, the limit reads as 1 and the online count as 0.
     */
    private val _deviceLimit = MutableStateFlow(1)
    override val deviceLimit: StateFlow<Int> = _deviceLimit.asStateFlow()

    // ── Operations ──────────────────────────────────────────

    override suspend fun fetchDevices(): Result<List<DashboardDevice>> =
        runCatching {
            Log.d(TAG, "fetchDevices: calling GET /v1/auth/devices...")
            val response = api.getDevices()
            Log.d(
                TAG,
                "fetchDevices: response OK — devices=${response.devices.size}, " +
                    "online=${response.devicesOnline}, limit=${response.deviceLimit}, " +
                    "blocked=${response.isCurrentDeviceBlocked}"
            )

            // Enriching DTOs with local identity
            val currentId = deviceIdentity.getDeviceId()
            val currentName = deviceIdentity.getDeviceName()

            val mapped = response.devices.map { dto ->
                DashboardDevice(
                    deviceId = dto.deviceId,
                    name = if (dto.deviceId == currentId && (
                            dto.deviceName == "Unknown Device" ||
                                dto.deviceName.isBlank()
                            )
                    ) {
                        // Only the device matching the local id takes its local name, and only
                        // when the backend sent a blank name or "Unknown Device".
                        currentName
                    } else {
                        dto.deviceName
                    },
                    platform = if (dto.deviceId == currentId && dto.platform == "unknown") {
                        "android"
                    } else {
                        dto.platform
                    },
                    isOnline = true,
                    backendGeoCode = dto.backendGeoCode,
                    // Fall back to resolving flag and country name from the backend geo code
                    geoFlag = dto.geoFlag?.takeIf { it.isNotBlank() }
                        ?: dto.backendGeoCode?.let { GeoResolver.codeToFlag(it) },
                    geoName = dto.geoName?.takeIf { it.isNotBlank() }
                        ?: dto.backendGeoCode?.let {
                            // The code is uppercased with Locale.ROOT so locale rules such as the
                            // Turkish dotless i cannot change the lookup key.
                            GeoResolver.geoCodeToCountryName(it.uppercase(Locale.ROOT))
                        },
                    backendFqdn = dto.backendFqdn,
                    clientIp = dto.clientIp,
                    connectedAt = dto.connectedAt,
                )
            }

            // The three flows are written only after the whole list maps without error, so a
            // failed fetch leaves the previous devices, online count and limit in place. The count
            // and limit go first: collectors of devices read them when the list emits.
            _devicesOnline.value = response.devicesOnline
            _deviceLimit.value = response.deviceLimit
            _devices.value = mapped

            Log.d(
                TAG,
                "Devices fetched: ${response.devicesOnline}/${response.deviceLimit}, " +
                    "list=${mapped.size}"
            )
            // The returned list is the same mapped list just published to devices.
            mapped
        }.onFailure { e ->
            if (e is CancellationException) throw e
            Log.e(TAG, "fetchDevices() FAILED: ${e::class.simpleName}: ${e.message}", e)
            SentryReporter.captureException(e, "DeviceRepositoryImpl")
        }

    override suspend fun revokeDevice(deviceId: String): Result<Unit> =
        // Try revokeDevice first, fall back to removeDevice
        runCatching {
            api.revokeDevice(deviceId)
            Unit
        }.recoverCatching { e ->
            if (e is CancellationException) throw e
            // Any failure of revokeDevice, not only an unsupported endpoint, falls through to
            // removeDevice; the result fails only if both calls fail.
            api.removeDevice(deviceId)
            Unit
        }.onSuccess {
            Log.i(TAG, "[OK] Device revoked: $deviceId")
            // Refresh device list after revocation
            fetchDevices()
        }.onFailure { e ->
            if (e is CancellationException) throw e
            // Logged without the exception object, so no stack trace is recorded, and the failure
            // is not sent to SentryReporter.
            Log.e(TAG, "revokeDevice($deviceId) failed: ${e.message}")
        }.map { }

    companion object {
        private const val TAG = "DradeDex.DeviceRepo"
    }
}
