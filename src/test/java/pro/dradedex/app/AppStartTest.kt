package pro.dradedex.app

import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import pro.dradedex.app.ui.login.LoginActivity
import pro.dradedex.app.ui.login.LoginState
import pro.dradedex.app.ui.login.LoginViewModel
import pro.dradedex.app.ui.main.MainActivity
import pro.dradedex.app.ui.splash.SplashActivity
import pro.dradedex.app.ui.startStandIn
import stubs.keystore.AndroidKeyStoreStandIn

/** The start as a phone makes it: the real Application and its Hilt component, then the launcher. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = AndroidKeyStoreStandIn.install().let { startStandIn() }

    @After
    fun tearDown() = server.close()

    private fun launch(): Intent {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        return shadowOf(app).nextStartedActivity
    }

    /** Runs the main looper task by task (the screens' endless animations never let it idle) until [done]. */
    private fun runUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).runOneTask()
            Thread.sleep(1)
        }
    }

    @Test
    fun launcherLeadsToLoginAndALoginGoesOnToMain() {
        val toLogin = launch()
        assertEquals(LoginActivity::class.java.name, toLogin.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, toLogin).setup().get()
        val vm = ViewModelProvider(login)[LoginViewModel::class.java]
        val email = "start-${System.nanoTime()}@example.com"
        vm.onEmailSubmit(email)
        runUntil { vm.state.value is LoginState.NeedsRegistration }
        vm.onRegisterConfirm("Passw0rdOK", "Passw0rdOK")
        runUntil { vm.state.value is LoginState.NeedsVerification }
        vm.onVerifyCode(server.backend.lastMail(email)!!)
        var next: Intent? = null
        runUntil { shadowOf(app).nextStartedActivity?.also { next = it } != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).create().get()
        assertFalse(main.isFinishing) // its login guard lets the new session in
    }
}
