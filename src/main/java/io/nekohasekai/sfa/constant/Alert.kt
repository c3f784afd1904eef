package io.nekohasekai.sfa.constant

/**
 * Why the VPN service stopped itself. Sent to bound clients by ordinal
 * (ServiceConnection.Callback.onServiceAlert), so the order is part of that contract.
 */
enum class Alert {
    /**
     * Inserting or reordering entries changes the ordinals that clients receive.
     */
    RequestLocationPermission,
    EmptyConfiguration,
    StartCommandServer,
    CreateService,
    StartService,
}
