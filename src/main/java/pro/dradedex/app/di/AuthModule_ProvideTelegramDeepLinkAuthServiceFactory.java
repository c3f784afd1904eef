/*
 * Yields a TelegramDeepLinkAuthService built from the API client and DeviceUtils. get() resolves
 * the two stored providers, API first, and passes them to the static method, which calls the
 * module and throws NullPointerException on a null result.
 */
package pro.dradedex.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import pro.dradedex.app.auth.telegram.TelegramDeepLinkAuthService;
import pro.dradedex.app.data.api.DradeDexApi;
import pro.dradedex.app.util.DeviceUtils;

/**
 * Provides TelegramDeepLinkAuthService through AuthModule.provideTelegramDeepLinkAuthService.
 */
public final class AuthModule_ProvideTelegramDeepLinkAuthServiceFactory implements Factory<TelegramDeepLinkAuthService> {
  private final Provider<DradeDexApi> apiProvider;

  private final Provider<DeviceUtils> deviceUtilsProvider;

  /**
   * Keeps the providers unresolved, so building the factory touches neither dependency.
   */
  public AuthModule_ProvideTelegramDeepLinkAuthServiceFactory(Provider<DradeDexApi> apiProvider,
      Provider<DeviceUtils> deviceUtilsProvider) {
    this.apiProvider = apiProvider;
    this.deviceUtilsProvider = deviceUtilsProvider;
  }

  @Override
  public TelegramDeepLinkAuthService get() {
    // No instance is held; each call resolves both providers and asks the module anew.
    return provideTelegramDeepLinkAuthService(apiProvider.get(), deviceUtilsProvider.get());
  }

  public static AuthModule_ProvideTelegramDeepLinkAuthServiceFactory create(Provider<DradeDexApi> apiProvider,
      Provider<DeviceUtils> deviceUtilsProvider) {
    return new AuthModule_ProvideTelegramDeepLinkAuthServiceFactory(apiProvider, deviceUtilsProvider);
  }

  /**
   * Static route for callers that already own both dependencies.
   */
  public static TelegramDeepLinkAuthService provideTelegramDeepLinkAuthService(DradeDexApi api, DeviceUtils deviceUtils) {
    return Preconditions.checkNotNullFromProvides(AuthModule.INSTANCE.provideTelegramDeepLinkAuthService(api, deviceUtils));
  }
}
