/*
 * Assembles a TelegramAuthService from the API client, SecureStorage and DeviceUtils. The
 * constructor stores the three providers; get() resolves them and forwards them to the static
 * method, which delegates to the module and throws NullPointerException if the module returns
 * null.
 */
package pro.dradedex.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import pro.dradedex.app.auth.telegram.TelegramAuthService;
import pro.dradedex.app.data.api.DradeDexApi;
import pro.dradedex.app.data.local.SecureStorage;
import pro.dradedex.app.util.DeviceUtils;

/**
 * Provides TelegramAuthService through AuthModule.provideTelegramAuthService.
 */
public final class AuthModule_ProvideTelegramAuthServiceFactory implements Factory<TelegramAuthService> {
  private final Provider<DradeDexApi> apiProvider;

  private final Provider<SecureStorage> secureStorageProvider;

  private final Provider<DeviceUtils> deviceUtilsProvider;

  public AuthModule_ProvideTelegramAuthServiceFactory(Provider<DradeDexApi> apiProvider,
      Provider<SecureStorage> secureStorageProvider,
      Provider<DeviceUtils> deviceUtilsProvider) {
    this.apiProvider = apiProvider;
    this.secureStorageProvider = secureStorageProvider;
    this.deviceUtilsProvider = deviceUtilsProvider;
  }

  @Override
  public TelegramAuthService get() {
    // Resolves API, storage and DeviceUtils left to right on every call, so each get() builds
    // through the module again.
    return provideTelegramAuthService(apiProvider.get(), secureStorageProvider.get(), deviceUtilsProvider.get());
  }

  /**
   * Only stores the providers; nothing is resolved until get() is called.
   */
  public static AuthModule_ProvideTelegramAuthServiceFactory create(Provider<DradeDexApi> apiProvider,
      Provider<SecureStorage> secureStorageProvider,
      Provider<DeviceUtils> deviceUtilsProvider) {
    return new AuthModule_ProvideTelegramAuthServiceFactory(apiProvider, secureStorageProvider, deviceUtilsProvider);
  }

  /**
   * Direct entry taking the three dependencies in module-parameter order.
   */
  public static TelegramAuthService provideTelegramAuthService(DradeDexApi api, SecureStorage secureStorage, DeviceUtils deviceUtils) {
    return Preconditions.checkNotNullFromProvides(AuthModule.INSTANCE.provideTelegramAuthService(api, secureStorage, deviceUtils));
  }
}
