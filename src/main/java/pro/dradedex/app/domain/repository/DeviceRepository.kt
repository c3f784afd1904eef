/*
 * Declares device listing and revocation; the list, limit and online count are StateFlows, so each
 * always holds a current value to read.
 */
package pro.dradedex.app.domain.repository

import kotlinx.coroutines.flow.StateFlow
import pro.dradedex.app.domain.model.DashboardDevice

interface DeviceRepository {

    val devices: StateFlow<List<DashboardDevice>>
    val deviceLimit: StateFlow<Int>
    val devicesOnline: StateFlow<Int>

    suspend fun fetchDevices(): Result<List<DashboardDevice>>
    suspend fun revokeDevice(deviceId: String): Result<Unit>
}
