/*
 * Builds the sign-in services and the Libbox token and auth components as app-wide singletons.
 * DeviceUtils is created once from the application context and DeviceIdentity, and that one
 * instance is passed to every sign-in service. The Telegram and Google services also receive
 * SecureStorage, while the email, QR and Telegram deep-link services get only the API and
 * DeviceUtils. The Libbox provider depends on the token store, and both share the same
 * SecureStorage singleton from AppModule.
 */
package pro.dradedex.app.di

import android.content.Context

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

import pro.dradedex.app.auth.email.EmailAuthService
import pro.dradedex.app.auth.google.GoogleAuthService
import pro.dradedex.app.auth.qr.QrAuthService
import pro.dradedex.app.auth.telegram.TelegramAuthService
import pro.dradedex.app.auth.telegram.TelegramDeepLinkAuthService
import pro.dradedex.app.data.api.DradeDexApi
import pro.dradedex.app.data.local.DeviceIdentity
import pro.dradedex.app.data.local.SecureStorage
import pro.dradedex.app.service.LibboxAuthServiceProvider
import pro.dradedex.app.service.LibboxSecureTokenStore
import pro.dradedex.app.util.DeviceUtils

@Module
@InstallIn(SingletonComponent::class)
object AuthModule {

    /**
     * One DeviceUtils serves every sign-in service, so they all see the same device details.
     */
    @Provides
    @Singleton
    fun provideDeviceUtils(
        @ApplicationContext context: Context,
        deviceIdentity: DeviceIdentity,
    ): DeviceUtils {
        return DeviceUtils(context, deviceIdentity)
    }

    /**
     * Unlike the deep-link variant below, this Telegram service also gets SecureStorage.
     */
    @Provides
    @Singleton
    fun provideTelegramAuthService(
        api: DradeDexApi,
        secureStorage: SecureStorage,
        deviceUtils: DeviceUtils,
    ): TelegramAuthService {
        return TelegramAuthService(api, secureStorage, deviceUtils)
    }

    @Provides
    @Singleton
    fun provideTelegramDeepLinkAuthService(
        api: DradeDexApi,
        deviceUtils: DeviceUtils,
    ): TelegramDeepLinkAuthService {
        return TelegramDeepLinkAuthService(api, deviceUtils)
    }

    /**
     * It takes the application context rather than an activity's, so holding it in a singleton
     * keeps no screen alive.
     */
    @Provides
    @Singleton
    fun provideGoogleAuthService(
        @ApplicationContext context: Context,
        api: DradeDexApi,
        secureStorage: SecureStorage,
        deviceUtils: DeviceUtils,
    ): GoogleAuthService {
        return GoogleAuthService(context, api, secureStorage, deviceUtils)
    }

    @Provides
    @Singleton
    fun provideEmailAuthService(
        api: DradeDexApi,
        deviceUtils: DeviceUtils,
    ): EmailAuthService {
        return EmailAuthService(api, deviceUtils)
    }

    @Provides
    @Singleton
    fun provideQrAuthService(
        api: DradeDexApi,
        deviceUtils: DeviceUtils,
    ): QrAuthService {
        return QrAuthService(api, deviceUtils)
    }

    /**
     * Wraps the shared SecureStorage, so tokens saved here sit in the same encrypted preferences
     * file as everything else.
     */
    @Provides
    @Singleton
    fun provideLibboxSecureTokenStore(
        secureStorage: SecureStorage,
    ): LibboxSecureTokenStore {
        return LibboxSecureTokenStore(secureStorage)
    }

    /**
     * Receives SecureStorage both directly and through the token store, and both paths refer to
     * the same singleton.
     */
    @Provides
    @Singleton
    fun provideLibboxAuthServiceProvider(
        secureTokenStore: LibboxSecureTokenStore,
        secureStorage: SecureStorage,
        deviceIdentity: DeviceIdentity,
    ): LibboxAuthServiceProvider {
        return LibboxAuthServiceProvider(secureTokenStore, secureStorage, deviceIdentity)
    }
}
