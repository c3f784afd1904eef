/*
 * Handles session events: an expired session logs a warning, shows its reason in a toast and
 * navigates to login, while a valid session is only logged.
 */
package pro.dradedex.app.ui.main

import android.util.Log
import android.widget.Toast
import io.sentry.android.core.SentryLogcatAdapter
import pro.dradedex.app.auth.SessionEvent

internal class MainActivityObserveSessionEvents(
    private val activity: MainActivity,
) {
    suspend fun invoke(event: SessionEvent) {
        when (event) {
            is SessionEvent.SessionExpired -> {
                SentryLogcatAdapter.w("DradeDex.MainActivity", "[AUTH] Session expired: ${event.reason}")
                // The toast is posted to the main thread, whatever dispatcher this suspend
                // function runs on.
                activity.runOnUiThread {
                    Toast.makeText(activity, event.reason, Toast.LENGTH_LONG).show()
                }
                activity.navigateToLogin()
            }
            is SessionEvent.SessionValid -> {
                Log.d("DradeDex.MainActivity", "[OK] Session is valid")
            }
        }
    }
}
