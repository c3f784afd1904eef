package pro.dradedex.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pro.dradedex.app.ui.login.LoginActivity
import pro.dradedex.app.ui.main.MainActivity
import pro.dradedex.app.ui.splash.SplashActivity
import pro.dradedex.app.ui.startStandIn
import stubs.keystore.AndroidKeyStoreStandIn

/** The start as a phone makes it: the real Application and its Hilt component, then the launcher. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * The key store goes in before the server starts, and both happen in the constructor, so every
     * test has them before the first activity.
     */
    private val server = AndroidKeyStoreStandIn.install().let { startStandIn() }

    @After
    fun tearDown() = server.close()

    @Test
    fun launcherLeadsToLoginAndALoginGoesOnToMain() {
        // The splash runs only until it starts the next activity; its own screen is not checked.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val login = open(nextStarted())
        assertEquals(LoginActivity::class.java, login.javaClass)
        signUpOnLoginScreen(login as LoginActivity, server)
        // This is the app's second start: after the mailed code is accepted, login moves on to
        // main.
        val main = open(nextStarted())
        assertEquals(MainActivity::class.java, main.javaClass)
        assertFalse(main.isFinishing) // its login guard lets the new session in
        runUntil { "[icon] Connect VPN" in screenTexts(main) } // the home tab, started and resumed
    }
}
