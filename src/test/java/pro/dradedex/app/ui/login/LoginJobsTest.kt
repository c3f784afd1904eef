/*
 * Drives LoginViewModel through each sign-in route against the ApiServer: email register and
 * verify with resend, password login with reset, Telegram deep link, Google result intent, QR
 * token, and session expiry. Success is seen by collecting loginSuccess on an unconfined scope
 * into an AtomicBoolean. Progress comes from runMainUntil, which moves the main looper's clock
 * forward so viewModelScope work and its delays run. Mailed codes are read from the server's last
 * mail for the address. tearDown cancels the collectors before closing the server.
 */
package pro.dradedex.app.ui.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import androidx.lifecycle.SavedStateHandle
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pro.dradedex.app.PASSWORD
import pro.dradedex.app.appComponent
import pro.dradedex.app.appViewModel
import pro.dradedex.app.auth.SessionEvent
import pro.dradedex.app.ui.signUp
import pro.dradedex.app.ui.startStandIn

/**
 * The login jobs, each through LoginViewModel from the running app's Hilt component, against the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {

    private val server = startStandIn()
    private val backend = server.backend
    private val app = appComponent()
    private val storage = app.secureStorage()
    /**
     * With SupervisorJob a failing collector does not cancel the others; Unconfined makes launch
     * start collecting at once on the calling thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)

    @After
    fun tearDown() {
        scope.cancel()
        server.close()
    }

    /**
     * Call this before triggering the login: the collector is already running when it returns, and
     * the flag flips on the first loginSuccess emission.
     */
    private fun LoginViewModel.succeeded(): AtomicBoolean =
        AtomicBoolean().also { done -> scope.launch { loginSuccess.first(); done.set(true) } }

    /**
     * The nanoTime suffix gives each call a distinct address.
     */
    private fun email(tag: String) = "$tag-${System.nanoTime()}@example.com"

    @Test
    fun emailRegisterVerifyAndResend() {
        val vm = appViewModel<LoginViewModel>()
        val success = vm.succeeded()
        vm.onEmailSubmit("")
        // An empty email is rejected synchronously, with no looper run needed.
        assertEquals(LoginState.Error("Please enter your email"), vm.state.value)

        val address = email("new")
        vm.onEmailSubmit(address)
        // An unknown address leads to registration at the password step.
        runMainUntil { vm.state.value is LoginState.NeedsRegistration }
        assertEquals(EmailStep.PASSWORD_INPUT, vm.emailStep.value)
        // A password that sign-in would refuse is refused here too, and nothing is sent.
        vm.onRegisterConfirm("lowercase1", "lowercase1")
        // The weak password is refused locally, and the assertion below shows no mail went out.
        assertEquals(LoginState.Error("Must contain an uppercase letter"), vm.state.value)
        assertEquals(null, backend.lastMail(address))
        vm.onRegisterConfirm(PASSWORD, PASSWORD)
        runMainUntil { vm.state.value is LoginState.NeedsVerification }
        assertEquals(EmailStep.VERIFY_CODE, vm.emailStep.value)
        val first = backend.lastMail(address)
        vm.onResendCode()
        // Waits until a newer code has been mailed and the view model is back at
        // NeedsVerification.
        runMainUntil { backend.lastMail(address) != first && vm.state.value is LoginState.NeedsVerification }
        // Verifies with the newest code.
        vm.onVerifyCode(backend.lastMail(address)!!)
        runMainUntil { success.get() }
        assertTrue(storage.isLoggedIn())
    }

    @Test
    fun emailCheckLoginWrongPasswordAndReset() {
        val address = email("known")
        // The account is made through the API directly, so this install is not signed in when the
        // view model starts.
        register(address)
        val vm = appViewModel<LoginViewModel>()
        val success = vm.succeeded()

        vm.onEmailSubmit(address)
        // Both conditions are needed: the known address moves to the password step and leaves Idle
        // as the state.
        runMainUntil { vm.emailStep.value == EmailStep.PASSWORD_INPUT && vm.state.value == LoginState.Idle }
        vm.onPasswordSubmit("Wrong1234")
        // Waits for the request to finish, then expects WrongPassword carrying the address.
        runMainUntil { vm.state.value != LoginState.Loading }
        assertEquals(LoginState.WrongPassword(address), vm.state.value)

        vm.onForgotPassword()
        runMainUntil { vm.state.value is LoginState.NeedsResetCode }
        assertEquals(EmailStep.RESET_CODE, vm.emailStep.value)
        // The reset code from the mail plus the new password signs the user in.
        vm.onResetCodeSubmit(backend.lastMail(address)!!, "NewPassw0rd")
        runMainUntil { success.get() }
        assertTrue(storage.isLoggedIn())

        // The new password signs in from the email check on.
        storage.clear()
        // A fresh view model after clearing storage, so the second sign-in starts from the email
        // step.
        val again = appViewModel<LoginViewModel>()
        val signedIn = again.succeeded()
        again.onEmailSubmit(address)
        runMainUntil { again.emailStep.value == EmailStep.PASSWORD_INPUT && again.state.value == LoginState.Idle }
        again.onPasswordSubmit("NewPassw0rd")
        runMainUntil { signedIn.get() }
    }

    @Test
    fun telegramDeepLinkLogin() {
        // Passed in so the test can read and check pending_nonce.
        val saved = SavedStateHandle()
        val vm = appViewModel<LoginViewModel>(saved)
        val success = vm.succeeded()
        // A real started Activity is needed to launch the Telegram intent.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        vm.startTelegramAuth(activity)
        runMainUntil { saved.get<String>("pending_nonce") != null }
        val opened = shadowOf(activity).nextStartedActivity
        assertTrue(opened.data.toString().startsWith("tg://resolve?domain="))

        // The bot confirms; the app comes back through dradedex://auth/telegram.
        backend.confirmTelegram(saved.get<String>("pending_nonce")!!, 424242L, "tg_user")
        vm.handleTelegramDeepLinkCallback()
        runMainUntil { success.get() }
        assertTrue(storage.isLoggedIn())
        // A successful login removes the nonce from saved state.
        assertFalse(saved.contains("pending_nonce"))
    }

    @Test
    fun googleLogin() {
        val vm = appViewModel<LoginViewModel>()
        val success = vm.succeeded()
        // URL-safe, unpadded, unwrapped Base64 of a JSON object holding sub and email.
        val payload = Base64.encodeToString(
            """{"sub":"g-${System.nanoTime()}","email":"${email("google")}"}""".toByteArray(),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
        // The account's id token is three dot-separated segments, the middle one being the payload
        // above.
        val account = GoogleSignInAccount.zaa(
            "g-1", "e30.$payload.sig", "user@example.com", "User", null, null, null, 0L, "g-1", emptySet<com.google.android.gms.common.api.Scope>()
        )
        // The result Google's sign-in activity hands back.
        val result = Intent()
            .putExtra("googleSignInAccount", account)
            .putExtra("googleSignInStatus", Status.RESULT_SUCCESS)

        // The view model reads the account and status from these two extras.
        vm.handleGoogleSignIn(result)
        runMainUntil { success.get() }
        assertTrue(storage.isLoggedIn())
    }

    @Test
    fun qrLoginByDeepLink() {
        val address = email("qr")
        register(address)
        // The token is put into a deep link and read back with getQueryParameter, as a scanned
        // link would be.
        val link = Uri.parse("dradedex://auth/qr?token=" + backend.createQrToken(backend.userByEmail(address)!!))
        val vm = appViewModel<LoginViewModel>()
        val success = vm.succeeded()

        vm.loginWithQr(link.getQueryParameter("token")!!)
        runMainUntil { success.get() }
        assertTrue(storage.isLoggedIn())
    }

    @Test
    fun sessionExpiryEndsTheSession() {
        val address = email("expiry")
        signUp(app, server, address)
        val expired = AtomicBoolean()
        // Waits for the first SessionExpired event.
        scope.launch { app.sessionManager().sessionEvents.first { it is SessionEvent.SessionExpired }; expired.set(true) }

        // The device is signed out from the account's other session: its tokens no longer refresh.
        backend.removeDevice(backend.userByEmail(address)!!, app.deviceIdentity().getDeviceId())
        // An authenticated call made after the device was removed; the test then waits for
        // SessionExpired.
        runBlocking { app.authRepository().fetchUser() }
        runMainUntil { expired.get() }
        assertFalse(storage.isLoggedIn())
    }

    /** An account on the stand-in, registered and verified from this install (not signed in on it). */
    private fun register(email: String) = runBlocking {
        // Uses this install's device id, so the account lists this device.
        val device = mapOf("device_id" to app.deviceIdentity().getDeviceId(), "device_name" to "Pixel")
        app.dradeDexApi().registerWithEmail(mapOf("email" to email, "password" to PASSWORD) + device)
        // Verifies with the code the server mailed to the address.
        app.dradeDexApi().verifyEmailCode(mapOf("email" to email, "code" to backend.lastMail(email)!!) + device)
    }
}

/** Runs the main looper (viewModelScope's dispatcher and its delays) until [done] holds. */
fun runMainUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    // The timeout is wall time: 15 s by default.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Unlike awaitMain's plain idle, idleFor moves the looper clock 100 ms each round, so
        // delayed tasks come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}
