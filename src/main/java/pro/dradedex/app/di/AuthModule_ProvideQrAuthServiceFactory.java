/*
 * Builds a QrAuthService from the API client and DeviceUtils: the two providers are kept from
 * construction, resolved in get() and passed to the static method, which calls the module and
 * rejects a null result with NullPointerException.
 */
package pro.dradedex.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import pro.dradedex.app.auth.qr.QrAuthService;
import pro.dradedex.app.data.api.DradeDexApi;
import pro.dradedex.app.util.DeviceUtils;

/**
 * Provides QrAuthService through AuthModule.provideQrAuthService.
 */
public final class AuthModule_ProvideQrAuthServiceFactory implements Factory<QrAuthService> {
  private final Provider<DradeDexApi> apiProvider;

  private final Provider<DeviceUtils> deviceUtilsProvider;

  public AuthModule_ProvideQrAuthServiceFactory(Provider<DradeDexApi> apiProvider,
      Provider<DeviceUtils> deviceUtilsProvider) {
    this.apiProvider = apiProvider;
    this.deviceUtilsProvider = deviceUtilsProvider;
  }

  @Override
  public QrAuthService get() {
    // Resolves the API before DeviceUtils and asks the module again on each call; nothing is
    // cached.
    return provideQrAuthService(apiProvider.get(), deviceUtilsProvider.get());
  }

  public static AuthModule_ProvideQrAuthServiceFactory create(Provider<DradeDexApi> apiProvider,
      Provider<DeviceUtils> deviceUtilsProvider) {
    return new AuthModule_ProvideQrAuthServiceFactory(apiProvider, deviceUtilsProvider);
  }

  /**
   * Static path for dependencies that are already resolved.
   */
  public static QrAuthService provideQrAuthService(DradeDexApi api, DeviceUtils deviceUtils) {
    return Preconditions.checkNotNullFromProvides(AuthModule.INSTANCE.provideQrAuthService(api, deviceUtils));
  }
}
