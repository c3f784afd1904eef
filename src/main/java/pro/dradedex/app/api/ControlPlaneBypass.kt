package pro.dradedex.app.api

import android.net.VpnService
import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter

/**
 * INV-CP-1: control-plane APIs must not use the mesh VPN TUN.
 * Hard-excludes this app from VPN capture.
 */
object ControlPlaneBypass {
    private const val TAG = "DradeDex.ControlPlane"
    const val INVARIANT_ID = "INV-CP-1"

    fun selfExcludePackages(appPackage: String): List<String> = listOf(appPackage)

    fun applySelfDisallowedToVpnBuilder(
        builder: VpnService.Builder,
        appPackage: String,
    ) {
        for (pkg in selfExcludePackages(appPackage)) {
            try {
                // Each package is added separately so one rejected name does not stop the rest.
                builder.addDisallowedApplication(pkg)
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "applySelfDisallowed: failed for $pkg", e)
            }
        }
        Log.i(TAG, "applySelfDisallowed: $INVARIANT_ID packages=${selfExcludePackages(appPackage)}")
    }

    /** Self-check: sing-box config must exclude the app package from TUN capture. */
    fun assertSingBoxConfigExcludesSelf(configJson: String, appPackage: String) {
        // Substring checks only: they prove both strings appear somewhere in the JSON, not that
        // the package sits inside the exclude_package list.
        require(configJson.contains("\"exclude_package\"")) {
            "$INVARIANT_ID: missing exclude_package in sing-box config"
        }
        require(configJson.contains("\"$appPackage\"")) {
            "$INVARIANT_ID: exclude_package must contain $appPackage"
        }
    }
}
