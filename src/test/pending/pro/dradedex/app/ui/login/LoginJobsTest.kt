package pro.dradedex.app.ui.login

import android.app.Activity
import android.content.Context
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pro.dradedex.app.api.ApiDomainPool
import pro.dradedex.app.auth.SessionEvent
import pro.dradedex.app.auth.SessionManager
import pro.dradedex.app.data.api.TokenRefreshCoordinator
import pro.dradedex.app.data.local.DeviceIdentity
import pro.dradedex.app.data.repository.AuthRepositoryImpl
import pro.dradedex.app.di.AppModule
import pro.dradedex.app.di.AuthModule
import pro.dradedex.app.di.NetworkModule
import pro.dradedex.app.push.PushTokenManager
import pro.dradedex.app.ui.StandIn
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * The login jobs, each through LoginViewModel and AuthRepositoryImpl joined as the committed Hilt
 * component joins them, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LoginJobsTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val backend = StandIn.server.backend
    private val graph = LoginGraph(context)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)

    @After
    fun tearDown() = scope.cancel()

    private fun LoginViewModel.succeeded(): AtomicBoolean =
        AtomicBoolean().also { done -> scope.launch { loginSuccess.first(); done.set(true) } }

    private fun email(tag: String) = "$tag-${System.nanoTime()}@example.com"

    @Test
    fun emailRegisterVerifyAndResend() {
        val vm = graph.viewModel()
        val success = vm.succeeded()
        vm.onEmailSubmit("")
        assertEquals(LoginState.Error("Please enter your email"), vm.state.value)

        val address = email("new")
        vm.onEmailSubmit(address)
        runMainUntil { vm.state.value is LoginState.NeedsRegistration }
        assertEquals(EmailStep.PASSWORD_INPUT, vm.emailStep.value)
        vm.onRegisterConfirm(PASSWORD, PASSWORD)
        runMainUntil { vm.state.value is LoginState.NeedsVerification }
        assertEquals(EmailStep.VERIFY_CODE, vm.emailStep.value)
        val first = backend.lastMail(address)
        vm.onResendCode()
        runMainUntil { backend.lastMail(address) != first && vm.state.value is LoginState.NeedsVerification }
        vm.onVerifyCode(backend.lastMail(address)!!)
        runMainUntil { success.get() }
        assertTrue(graph.secureStorage.isLoggedIn())
    }

    @Test
    fun emailCheckLoginWrongPasswordAndReset() {
        val address = email("known")
        graph.register(address)
        val vm = graph.viewModel()
        val success = vm.succeeded()

        vm.onEmailSubmit(address)
        runMainUntil { vm.emailStep.value == EmailStep.PASSWORD_INPUT && vm.state.value == LoginState.Idle }
        vm.onPasswordSubmit("Wrong1234")
        runMainUntil { vm.state.value != LoginState.Loading }
        assertEquals(LoginState.WrongPassword(address), vm.state.value)

        vm.onForgotPassword()
        runMainUntil { vm.state.value is LoginState.NeedsResetCode }
        assertEquals(EmailStep.RESET_CODE, vm.emailStep.value)
        vm.onResetCodeSubmit(backend.lastMail(address)!!, "NewPassw0rd")
        runMainUntil { success.get() }
        assertTrue(graph.secureStorage.isLoggedIn())

        // The new password signs in from the email check on.
        graph.secureStorage.clear()
        val again = graph.viewModel()
        val signedIn = again.succeeded()
        again.onEmailSubmit(address)
        runMainUntil { again.emailStep.value == EmailStep.PASSWORD_INPUT && again.state.value == LoginState.Idle }
        again.onPasswordSubmit("NewPassw0rd")
        runMainUntil { signedIn.get() }
    }

    @Test
    fun telegramDeepLinkLogin() {
        val saved = SavedStateHandle()
        val vm = graph.viewModel(saved)
        val success = vm.succeeded()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        vm.startTelegramAuth(activity)
        runMainUntil { saved.get<String>("pending_nonce") != null }
        val opened = shadowOf(activity).nextStartedActivity
        assertTrue(opened.data.toString().startsWith("tg://resolve?domain="))

        // The bot confirms; the app comes back through dradedex://auth/telegram.
        backend.confirmTelegram(saved.get<String>("pending_nonce")!!, 424242L, "tg_user")
        vm.handleTelegramDeepLinkCallback()
        runMainUntil { success.get() }
        assertTrue(graph.secureStorage.isLoggedIn())
        assertFalse(saved.contains("pending_nonce"))
    }

    @Test
    fun googleLogin() {
        val vm = graph.viewModel()
        val success = vm.succeeded()
        val payload = Base64.encodeToString(
            """{"sub":"g-${System.nanoTime()}","email":"${email("google")}"}""".toByteArray(),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
        val account = GoogleSignInAccount.zaa(
            "g-1", "e30.$payload.sig", "user@example.com", "User", null, null, null, 0L, "g-1", emptySet<com.google.android.gms.common.api.Scope>()
        )
        // The result Google's sign-in activity hands back.
        val result = Intent()
            .putExtra("googleSignInAccount", account)
            .putExtra("googleSignInStatus", Status.RESULT_SUCCESS)

        vm.handleGoogleSignIn(result)
        runMainUntil { success.get() }
        assertTrue(graph.secureStorage.isLoggedIn())
    }

    @Test
    fun qrLoginByDeepLink() {
        val address = email("qr")
        graph.register(address)
        val link = Uri.parse("dradedex://auth/qr?token=" + backend.createQrToken(backend.userByEmail(address)!!))
        val vm = graph.viewModel()
        val success = vm.succeeded()

        vm.loginWithQr(link.getQueryParameter("token")!!)
        runMainUntil { success.get() }
        assertTrue(graph.secureStorage.isLoggedIn())
    }

    @Test
    fun sessionExpiryEndsTheSession() {
        val address = email("expiry")
        val auth = graph.register(address)
        graph.store(auth)
        val expired = AtomicBoolean()
        scope.launch { graph.sessionManager.sessionEvents.first { it is SessionEvent.SessionExpired }; expired.set(true) }

        // The device is signed out from the account's other session: its tokens no longer refresh.
        backend.removeDevice(backend.userByEmail(address)!!, graph.deviceIdentity.getDeviceId())
        runBlocking { graph.repo.fetchUser() }
        runMainUntil { expired.get() }
        assertFalse(graph.secureStorage.isLoggedIn())
    }

    companion object {
        const val PASSWORD = "Passw0rdOK"
    }
}

/** LoginViewModel and what it needs, built as DaggerApplication_HiltComponents_SingletonC builds them. */
class LoginGraph(val context: Context) {
    init {
        AndroidKeyStoreStandIn.install()
        StandIn.server
    }

    val prefs = AppModule.provideEncryptedSharedPreferences(context)
    val secureStorage = AppModule.provideSecureStorage(prefs)
    val json = NetworkModule.provideJson()
    val deviceIdentity = DeviceIdentity(prefs, json)
    private val pool = NetworkModule.provideConnectionPool()
    private val failover = NetworkModule.provideFailoverInterceptor(secureStorage, ApiDomainPool())
    private val authServiceProvider = AuthModule.provideLibboxAuthServiceProvider(
        AuthModule.provideLibboxSecureTokenStore(secureStorage), secureStorage, deviceIdentity
    )
    val sessionManager = SessionManager(context, secureStorage)
    private val refreshApi by lazy {
        NetworkModule.provideTokenRefreshApi(NetworkModule.provideRefreshOkHttpClient(failover, pool), json)
    }
    private val refreshCoordinator =
        TokenRefreshCoordinator(secureStorage, deviceIdentity, { refreshApi }, authServiceProvider, sessionManager)
    val api = NetworkModule.provideDradeDexApi(
        NetworkModule.provideRetrofit(
            NetworkModule.provideOkHttpClient(
                NetworkModule.provideAuthInterceptor(secureStorage, deviceIdentity),
                failover,
                NetworkModule.provideTokenAuthenticator(secureStorage, refreshCoordinator, sessionManager),
                pool
            ),
            json
        )
    )
    private val deviceUtils = AuthModule.provideDeviceUtils(context, deviceIdentity)
    private val googleAuth = AuthModule.provideGoogleAuthService(context, api, secureStorage, deviceUtils)
    val repo = AuthRepositoryImpl(
        context, pool, api, secureStorage,
        AuthModule.provideTelegramAuthService(api, secureStorage, deviceUtils),
        googleAuth,
        AuthModule.provideEmailAuthService(api, deviceUtils),
        AuthModule.provideQrAuthService(api, deviceUtils),
        sessionManager, authServiceProvider, deviceIdentity, refreshCoordinator,
        PushTokenManager(api, deviceIdentity, prefs, AppModule.provideIoDispatcher())
    )

    fun viewModel(saved: SavedStateHandle = SavedStateHandle()) = LoginViewModel(
        saved, repo, AuthModule.provideTelegramDeepLinkAuthService(api, deviceUtils), googleAuth, secureStorage
    )

    /** An account on the stand-in, registered and verified from this install. */
    fun register(email: String) = runBlocking {
        val device = mapOf("device_id" to deviceIdentity.getDeviceId(), "device_name" to "Pixel")
        api.registerWithEmail(mapOf("email" to email, "password" to LoginJobsTest.PASSWORD) + device)
        api.verifyEmailCode(mapOf("email" to email, "code" to StandIn.server.backend.lastMail(email)!!) + device)
    }

    fun store(auth: pro.dradedex.app.data.api.models.AuthResponse) = runBlocking { repo.saveAuthResponse(auth, "email") }
}

/** Runs the main looper (viewModelScope's dispatcher and its delays) until [done] holds. */
fun runMainUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}
