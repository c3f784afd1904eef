package pro.dradedex.app.data.api

import android.content.Context
import kotlinx.coroutines.Dispatchers
import pro.dradedex.app.api.ApiDomainPool
import pro.dradedex.app.auth.SessionManager
import pro.dradedex.app.auth.email.EmailAuthService
import pro.dradedex.app.auth.google.GoogleAuthService
import pro.dradedex.app.auth.qr.QrAuthService
import pro.dradedex.app.auth.telegram.TelegramAuthService
import pro.dradedex.app.data.local.DeviceIdentity
import pro.dradedex.app.data.repository.AuthRepositoryImpl
import pro.dradedex.app.di.AppModule
import pro.dradedex.app.di.NetworkModule
import pro.dradedex.app.push.PushTokenManager
import pro.dradedex.app.service.LibboxAuthServiceProvider
import pro.dradedex.app.service.LibboxSecureTokenStore
import pro.dradedex.app.util.DeviceUtils
import stubs.apiserver.ApiServer
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * The app's storage and API stack as AppModule, NetworkModule and AuthModule build them. The
 * surefire settings point AUTH_DOMAIN at [startBackend]'s port.
 */
class ApiTestGraph(private val context: Context) {
    val prefs = AndroidKeyStoreStandIn.install().let { AppModule.provideEncryptedSharedPreferences(context) }
    val json = NetworkModule.provideJson()
    val secureStorage = AppModule.provideSecureStorage(prefs)
    val deviceIdentity = DeviceIdentity(prefs, json)
    val sessionManager = SessionManager(context, secureStorage)
    private val authServiceProvider =
        LibboxAuthServiceProvider(LibboxSecureTokenStore(secureStorage), secureStorage, deviceIdentity)
    private val pool = NetworkModule.provideConnectionPool()
    private val failover = NetworkModule.provideFailoverInterceptor(secureStorage, ApiDomainPool(MemoryStorage()))
    private val refreshApi =
        NetworkModule.provideTokenRefreshApi(NetworkModule.provideRefreshOkHttpClient(failover, pool), json)
    private val coordinator =
        TokenRefreshCoordinator(secureStorage, deviceIdentity, { refreshApi }, authServiceProvider, sessionManager)
    val api: DradeDexApi = NetworkModule.provideDradeDexApi(
        NetworkModule.provideRetrofit(
            NetworkModule.provideOkHttpClient(
                NetworkModule.provideAuthInterceptor(secureStorage, deviceIdentity),
                failover,
                NetworkModule.provideTokenAuthenticator(secureStorage, coordinator, sessionManager),
                pool,
            ),
            json,
        )
    )

    val authRepository: AuthRepositoryImpl by lazy {
        val deviceUtils = DeviceUtils(context, deviceIdentity)
        AuthRepositoryImpl(
            context, pool, api, secureStorage,
            TelegramAuthService(api, secureStorage, deviceUtils),
            GoogleAuthService(context, api, secureStorage, deviceUtils),
            EmailAuthService(api, deviceUtils),
            QrAuthService(api, deviceUtils),
            sessionManager, authServiceProvider, deviceIdentity, coordinator,
            PushTokenManager(api, deviceIdentity, prefs, Dispatchers.IO),
        )
    }

    /** Registers [email] on the backend and signs in with the mailed code. */
    suspend fun signUp(backend: ApiServer, email: String = EMAIL) =
        authRepository.registerWithEmail(email, PASSWORD).getOrThrow().let {
            authRepository.verifyEmailCode(email, backend.backend.lastMail(email)!!).getOrThrow()
        }

    private class MemoryStorage : ApiDomainPool.Storage {
        override var value: String = ""
    }

    companion object {
        const val EMAIL = "ann@mail.test"
        const val PASSWORD = "secret-pw-1"

        /** The backend stand-in on the loopback port that the surefire settings name. */
        fun startBackend() = ApiServer(port = Integer.getInteger("dradedex.stub.port")!!).start()
    }
}
