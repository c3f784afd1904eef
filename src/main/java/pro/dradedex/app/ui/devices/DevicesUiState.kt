package pro.dradedex.app.ui.devices

/**
 * Defaults make the first frame show a spinner with an empty list. isRevoking holds the ID of the
 * device being revoked, so only that row shows progress.
 */
data class DevicesUiState(
    val devices: List<DeviceItem> = emptyList(),
    val devicesOnline: Int = 0,
    val deviceLimit: Int = 1,
    val isLoading: Boolean = true,
    val isRevoking: String? = null,  // device_id being revoked
    val error: String? = null,
    val revokeSuccess: Boolean = false,  // set true after successful revoke
)
