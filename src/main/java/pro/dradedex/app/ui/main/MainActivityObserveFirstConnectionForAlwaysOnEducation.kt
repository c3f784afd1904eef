/*
 * Reacts only to a Connected event, asking OemBackgroundEducation.shouldShowAlwaysOnPrompt whether
 * to offer the Always-on education, based on the VPN-intended flag, the last recorded version and
 * the current build's version name.
 */
package pro.dradedex.app.ui.main

import android.util.Log
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.BuildConfig
import pro.dradedex.app.service.ConnectionEvent
import pro.dradedex.app.ui.settings.OemBackgroundEducation

internal class MainActivityObserveFirstConnectionForAlwaysOnEducation(
    private val activity: MainActivity,
) {
    suspend fun invoke(event: ConnectionEvent) {
        if (event !is ConnectionEvent.Connected) {
            return
        }

        val version = BuildConfig.VERSION_NAME
        if (!OemBackgroundEducation.shouldShowAlwaysOnPrompt(
                Settings.vpnIntendedOn,
                Settings.alwaysOnEduDismissedVersion,
                version,
            )
        ) {
            return
        }

        // The version is stored before the dialog flag is raised, so later events pass this value
        // back to shouldShowAlwaysOnPrompt.
        Settings.alwaysOnEduDismissedVersion = version
        Log.i("DradeDex.MainActivity", "Prompting optional Always-on education version=$version")
        // Only sets the activity's flag; the dialog itself is shown by whatever observes
        // showAlwaysOnEducationDialog.
        activity.showAlwaysOnEducationDialog.value = true
    }
}
