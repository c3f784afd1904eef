package pro.dradedex.app

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pro.dradedex.app.ui.login.LoginActivity
import pro.dradedex.app.ui.splash.SplashActivity
import pro.dradedex.app.ui.startStandIn
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * The app's start (no test; the test command skips it): the backend stand-in on the surefire port
 * with the app pointed at it, the real Application, then the launcher, and each screen it reaches
 * printed: the activity and the texts of its Compose semantics tree (or of its views). Logged out,
 * it signs a new email account up on the login screen, as a user does, and prints the main screen.
 * `mvn -B -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // The key store must be in place before the server and the real Application's component
        // touch encrypted preferences.
        AndroidKeyStoreStandIn.install()
        // use closes the server even when a step throws.
        startStandIn().use { server ->
            Robolectric.buildActivity(SplashActivity::class.java).setup()
            var screen = print(open(nextStarted()))
            // Only a logged-out start reaches login; a kept session goes straight to main and
            // prints one screen.
            if (screen is LoginActivity) {
                signUpOnLoginScreen(screen, server)
                screen = print(open(nextStarted()))
            }
        }
    }

    private fun print(activity: Activity) = activity.also {
        // There is no condition for "its data is on screen", so the looper simply runs for a fixed
        // 3 seconds.
        val settled = System.currentTimeMillis() + 3_000 // the data its screen loads
        runUntil { System.currentTimeMillis() > settled }
        println("== DradeDex started: ${it.javaClass.name}")
        screenTexts(it).forEach { text -> println("   $text") }
    }
}
