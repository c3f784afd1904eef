/*
 * Builds the app's singleton networking graph. One ConnectionPool and one Json configuration feed
 * two OkHttp clients. The @RefreshClient client has only FailoverInterceptor and backs
 * TokenRefreshApi. The default client adds AuthInterceptor and TokenAuthenticator and backs the
 * Retrofit instance that creates DradeDexApi. Both clients skip any system proxy, refuse redirects
 * and take their timeouts from BuildConfig. Both Retrofit instances resolve paths against the same
 * AUTH_DOMAIN root.
 */
package pro.dradedex.app.di

import android.util.Log
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.net.Proxy
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import io.nekohasekai.sfa.BuildConfig
import pro.dradedex.app.api.ApiDomainPool
import pro.dradedex.app.auth.SessionManager
import pro.dradedex.app.data.api.AuthInterceptor
import pro.dradedex.app.data.api.FailoverInterceptor
import pro.dradedex.app.data.api.TimeoutDns
import pro.dradedex.app.data.api.TokenAuthenticator
import pro.dradedex.app.data.api.TokenRefreshApi
import pro.dradedex.app.data.api.TokenRefreshCoordinator
import pro.dradedex.app.data.api.DradeDexApi
import pro.dradedex.app.data.local.DeviceIdentity
import pro.dradedex.app.data.local.SecureStorage
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    @Provides
    @Singleton
    fun provideConnectionPool(): ConnectionPool {
        // Shared by both OkHttp clients.
        return ConnectionPool()
    }

    @Provides
    @Singleton
    fun provideJson(): Json = Json {
        // Unknown fields in server JSON are skipped instead of failing decoding, and lenient mode
        // accepts relaxed syntax such as unquoted strings.
        ignoreUnknownKeys = true
        isLenient = true
        // Properties left at their default values are still written into request bodies.
        encodeDefaults = true
    }

    @Provides
    @Singleton
    fun provideAuthInterceptor(
        secureStorage: SecureStorage,
        deviceIdentity: DeviceIdentity
    ): AuthInterceptor = AuthInterceptor(secureStorage, deviceIdentity)

    @Provides
    @Singleton
    fun provideFailoverInterceptor(
        secureStorage: SecureStorage,
        apiDomainPool: ApiDomainPool
    ): FailoverInterceptor = FailoverInterceptor(secureStorage, apiDomainPool)

    @Provides
    @Singleton
    fun provideTokenAuthenticator(
        secureStorage: SecureStorage,
        refreshCoordinator: TokenRefreshCoordinator,
        sessionManager: SessionManager
    ): TokenAuthenticator = TokenAuthenticator(secureStorage, refreshCoordinator, sessionManager)

    /**
     * This client has no AuthInterceptor and no TokenAuthenticator, so a 401 from a refresh call
     * goes straight back to the caller and starts no further authentication attempt.
     */
    @Provides
    @Singleton
    @RefreshClient
    fun provideRefreshOkHttpClient(
        failoverInterceptor: FailoverInterceptor,
        connectionPool: ConnectionPool
    ): OkHttpClient = OkHttpClient.Builder()
        .connectionPool(connectionPool)
        .dns(TimeoutDns())
        .addInterceptor(failoverInterceptor)
        .proxy(Proxy.NO_PROXY)
        .apply {
            // Debug builds only. BODY level logs full headers and bodies, and because it is added
            // last it sees each request as the earlier interceptors left it.
            if (BuildConfig.DEBUG) {
                addInterceptor(HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.BODY
                })
            }
        }
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(BuildConfig.HTTP_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(BuildConfig.HTTP_READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .writeTimeout(BuildConfig.HTTP_WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build()

    @Provides
    @Singleton
    fun provideTokenRefreshApi(
        @RefreshClient refreshClient: OkHttpClient,
        json: Json
    ): TokenRefreshApi = Retrofit.Builder()
        .baseUrl(BuildConfig.AUTH_DOMAIN.let {
            // Retrofit rejects a base URL without a trailing slash, so one is appended when it is
            // missing, and a value that already ends in a slash is kept as is.
            if (it.endsWith("/")) it else "$it/"
        })
        .client(refreshClient)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(TokenRefreshApi::class.java)

    @Provides
    @Singleton
    fun provideOkHttpClient(
        authInterceptor: AuthInterceptor,
        failoverInterceptor: FailoverInterceptor,
        tokenAuthenticator: TokenAuthenticator,
        connectionPool: ConnectionPool
    ): OkHttpClient {
        // Application interceptors run in the order they are added, so AuthInterceptor sees each
        // request before FailoverInterceptor does. The authenticator is called only when a
        // response comes back with status 401.
        return OkHttpClient.Builder()
            .connectionPool(connectionPool)
            // Bounded DNS resolution.
            .dns(TimeoutDns())
            .addInterceptor(authInterceptor)
            .addInterceptor(failoverInterceptor)
            .authenticator(tokenAuthenticator)
            // This client carries the bearer token: never route it through a
            // system HTTP proxy. Redirects are disabled below as well.
            .proxy(Proxy.NO_PROXY)
            .apply {
                if (BuildConfig.DEBUG) {
                    addInterceptor(HttpLoggingInterceptor().apply {
                        level = HttpLoggingInterceptor.Level.BODY
                    })
                }
            }
            // No redirects; explicit timeouts from BuildConfig.
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(BuildConfig.HTTP_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(BuildConfig.HTTP_READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .writeTimeout(BuildConfig.HTTP_WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build()
    }

    @Provides
    @Singleton
    fun provideRetrofit(okHttpClient: OkHttpClient, json: Json): Retrofit {
        // Same normalization as the refresh API, so both Retrofit instances resolve relative paths
        // against one root.
        val baseUrl = BuildConfig.AUTH_DOMAIN.let {
            if (it.endsWith("/")) it else "$it/"
        }
        // Logged at debug level in every build type, because this call is not gated by
        // BuildConfig.DEBUG.
        Log.d("DradeDex.Network", "Retrofit baseUrl: $baseUrl")
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
    }

    /**
     * Built on the unqualified Retrofit, so every DradeDexApi call passes through AuthInterceptor
     * and FailoverInterceptor and can reach TokenAuthenticator.
     */
    @Provides
    @Singleton
    fun provideDradeDexApi(retrofit: Retrofit): DradeDexApi =
        retrofit.create(DradeDexApi::class.java)
}
