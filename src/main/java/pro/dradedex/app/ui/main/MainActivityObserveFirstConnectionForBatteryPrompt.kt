/*
 * On a Connected event, shows a single dialog that asks the user to exempt the app from battery
 * optimization. A boolean under "battery_prompt_shown" in the private "vpn_permission" preferences
 * ends the prompt. It is written whether or not the dialog appears, so the prompt shows at most
 * once while that preference remains.
 */
package pro.dradedex.app.ui.main

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import io.sentry.android.core.SentryLogcatAdapter
import pro.dradedex.app.service.ConnectionEvent

internal class MainActivityObserveFirstConnectionForBatteryPrompt(
    private val activity: MainActivity,
) {
    suspend fun invoke(event: ConnectionEvent) {
        if (event is ConnectionEvent.Connected) {
            val prefs = activity.getSharedPreferences("vpn_permission", Context.MODE_PRIVATE)
            // Once the flag is set, every later connection returns here without querying
            // PowerManager.
            if (prefs.getBoolean("battery_prompt_shown", false)) {
                return
            }

            val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
            // If the app is already exempt, the flag is still recorded, so later connections skip
            // this check as well.
            if (powerManager.isIgnoringBatteryOptimizations(activity.packageName)) {
                prefs.edit().putBoolean("battery_prompt_shown", true).apply()
                return
            }

            // The flag is written before the dialog is shown, so choosing "Later" or cancelling
            // does not bring the prompt back on the next connection.
            prefs.edit().putBoolean("battery_prompt_shown", true).apply()
            Log.i("DradeDex.MainActivity", "Prompting user to disable battery optimization")
            AlertDialog
                .Builder(activity)
                .setTitle("Keep VPN Running")
                .setMessage(
                    "To keep VPN connected in the background, please disable battery optimization for this app.\n\n" +
                        "Without this, your device may stop the VPN when the screen is off or the app is in the background.",
                ).setPositiveButton("Disable Optimization") { _, _ ->
                    try {
                        // This action opens the system request for this package only, named by the
                        // "package:" URI.
                        val intent =
                            Intent(
                                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:${activity.packageName}"),
                            )
                        activity.startActivity(intent)
                    } catch (e: Exception) {
                        // startActivity throws when no activity can handle the intent, so the user
                        // is sent to Settings by a toast.
                        SentryLogcatAdapter.e("DradeDex.MainActivity", "Failed to open battery settings", e)
                        Toast
                            .makeText(
                                activity,
                                "Please disable battery optimization manually in Settings",
                                Toast.LENGTH_LONG,
                            ).show()
                    }
                }.setNegativeButton("Later", null)
                .setCancelable(true)
                .show()
        }
    }
}
