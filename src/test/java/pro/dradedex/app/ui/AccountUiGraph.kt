package pro.dradedex.app.ui

import android.app.Application
import android.content.ComponentName
import android.content.Context
import dagger.hilt.android.internal.modules.ApplicationContextModule
import io.nekohasekai.sfa.Application_HiltComponents
import io.nekohasekai.sfa.DaggerApplication_HiltComponents_SingletonC
import io.nekohasekai.sfa.bg.VPNService
import android.os.Looper
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.robolectric.Shadows.shadowOf
import pro.dradedex.app.data.api.AuthInterceptor
import pro.dradedex.app.data.api.DradeDexApi
import pro.dradedex.app.data.api.models.AuthResponse
import pro.dradedex.app.data.api.models.toDomain
import pro.dradedex.app.data.local.DeviceIdentity
import pro.dradedex.app.data.repository.DeviceRepositoryImpl
import pro.dradedex.app.di.AppModule
import pro.dradedex.app.di.AuthModule
import retrofit2.Retrofit
import stubs.apiserver.ApiServer
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * The app's singletons from the committed Hilt component, as the Application builds it. The VPN
 * service is not running in a test, so binding to it reaches nothing.
 */
fun appComponent(context: Application) = DaggerApplication_HiltComponents_SingletonC.builder()
    .also { AndroidKeyStoreStandIn.install() }
    .also { shadowOf(context).declareComponentUnbindable(ComponentName(context, VPNService::class.java)) }
    .applicationContextModule(ApplicationContextModule(context)).build()

/** Registers [email] through the app's AuthRepository, [plan] paid first when given; returns the user. */
fun signUp(app: Application_HiltComponents.SingletonC, server: ApiServer, email: String, plan: String? = null) = runBlocking {
    val auth = app.authRepository()
    auth.registerWithEmail(email, AccountUiGraph.PASSWORD).getOrThrow()
    val backend = server.backend
    plan?.let { backend.markPaid(backend.createInvoice(backend.userByEmail(email)!!, mapOf("plan_code" to it)).getValue("payment_id") as Long) }
    auth.verifyEmailCode(email, backend.lastMail(email)!!).getOrThrow()
}

/** The backend stand-in on the loopback port that the surefire settings name (the app's hosts point there). */
fun startStandIn() = ApiServer(port = Integer.getInteger("dradedex.stub.port")!!).start()

/**
 * The app's storage, API and auth classes joined as the Hilt modules join them, against the
 * backend stand-in [server] (or another server at [baseUrl]).
 */
class AccountUiGraph(context: Context, private val server: ApiServer?, baseUrl: String = server!!.baseUrl) {
    val prefs = AndroidKeyStoreStandIn.install().let { AppModule.provideEncryptedSharedPreferences(context) }
    val json = Json { ignoreUnknownKeys = true; isLenient = true; encodeDefaults = true }
    val secureStorage = AppModule.provideSecureStorage(prefs)
    val deviceIdentity = DeviceIdentity(prefs, json)
    val api: DradeDexApi = Retrofit.Builder()
        .baseUrl("$baseUrl/")
        .client(OkHttpClient.Builder().addInterceptor(AuthInterceptor(secureStorage, deviceIdentity)).build())
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(DradeDexApi::class.java)
    val deviceUtils = AuthModule.provideDeviceUtils(context, deviceIdentity)
    val telegramAuth = AuthModule.provideTelegramAuthService(api, secureStorage, deviceUtils)
    val googleAuth = AuthModule.provideGoogleAuthService(context, api, secureStorage, deviceUtils)
    val deviceRepository = DeviceRepositoryImpl(api, deviceIdentity)

    /** Registers [email] on the stand-in from this install and returns its tokens. */
    fun register(email: String) =
        runBlocking {
            val device = mapOf("device_id" to deviceIdentity.getDeviceId(), "device_name" to "Pixel")
            api.registerWithEmail(mapOf("email" to email, "password" to PASSWORD) + device)
            val code = server!!.backend.lastMail(email)!!
            api.verifyEmailCode(mapOf("email" to email, "code" to code) + device)
        }

    /** Signs [email] in on the stand-in from another device, as that device's app would. */
    fun loginElsewhere(email: String, deviceId: String, deviceName: String) = runBlocking {
        api.loginWithEmail(mapOf("email" to email, "password" to PASSWORD, "device_id" to deviceId, "device_name" to deviceName))
    }

    /** Registers [email] on this install and stores the session as the app does after a login. */
    fun signIn(email: String) = store(register(email))

    /** Signs in on this install with Telegram data signed as the stand-in's login widget signs it. */
    fun signInTelegram(telegramId: Long, username: String) = store(runBlocking {
        val fields = mapOf("id" to "$telegramId", "username" to username, "auth_date" to "${System.currentTimeMillis() / 1000}")
        api.loginWithTelegram(
            fields + mapOf(
                "hash" to server!!.backend.telegramHash(fields),
                "device_id" to deviceIdentity.getDeviceId(), "device_name" to "Pixel",
            )
        )
    })

    private fun store(auth: AuthResponse) = auth.also {
        secureStorage.saveAccessToken(auth.accessToken)
        auth.refreshToken?.let { secureStorage.saveRefreshToken(it) }
        secureStorage.saveUser(auth.user.toDomain())
    }

    companion object {
        const val PASSWORD = "Passw0rdOK"
    }
}

/** Runs the main looper (viewModelScope's dispatcher) until [done] holds, for at most [timeoutMs]. */
fun awaitMain(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
