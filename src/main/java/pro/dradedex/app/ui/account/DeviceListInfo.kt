package pro.dradedex.app.ui.account

import pro.dradedex.app.domain.model.DashboardDevice

/**
 * Active-device summary: the devices, how many are active, and the account's device limit.
 */
data class DeviceListInfo(
    val devices: List<DashboardDevice>,
    val devicesOnline: Int,
    val deviceLimit: Int
)
