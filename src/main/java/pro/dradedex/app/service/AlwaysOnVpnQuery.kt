package pro.dradedex.app.service

import android.content.Context
import android.provider.Settings

/**
 * Single read path for the system Always-on / lockdown settings.
 * Any failure degrades to not-enabled (fail-safe false).
 */
internal object AlwaysOnVpnQuery {

    private const val KEY_ALWAYS_ON_VPN_APP = "always_on_vpn_app"
    private const val KEY_ALWAYS_ON_VPN_LOCKDOWN = "always_on_vpn_lockdown"

    /**
     * Reads the two always-on keys from [Settings.Secure]; lockdown only counts
     * when always-on names this package.
     */
    fun read(context: Context): AlwaysOnVpnSnapshot {
        val cr = context.contentResolver
        val alwaysOnPackage =
            try {
                // A missing key gives null and a blank value is trimmed to null, so an empty
                // setting reads the same as no always-on app.
                val raw = Settings.Secure.getString(cr, KEY_ALWAYS_ON_VPN_APP)
                raw?.trim()?.takeIf { it.isNotEmpty() }
            } catch (_: Throwable) {
                null
            }
        val lockdown =
            try {
                // Only the exact value 1 counts as lockdown; a missing key falls back to 0.
                Settings.Secure.getInt(cr, KEY_ALWAYS_ON_VPN_LOCKDOWN, 0) == 1
            } catch (_: Throwable) {
                false
            }
        // Lockdown is masked by this check, so another app's lockdown never shows here as ours.
        val enabledForUs = alwaysOnPackage != null && alwaysOnPackage == context.packageName
        return AlwaysOnVpnSnapshot(
            enabledForUs = enabledForUs,
            lockdown = lockdown && enabledForUs,
            alwaysOnPackage = alwaysOnPackage,
        )
    }
}
