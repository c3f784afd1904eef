package pro.dradedex.app.service

/**
 * One-shot read of system Always-on VPN state (Android `Settings.Secure`).
 */
internal data class AlwaysOnVpnSnapshot(
    /** `always_on_vpn_app` names this package. */
    val enabledForUs: Boolean,
    /** Lockdown (block connections without VPN) is on for this package. */
    val lockdown: Boolean,
    /** Raw package string, if any — may be from another app. */
    val alwaysOnPackage: String?,
)
