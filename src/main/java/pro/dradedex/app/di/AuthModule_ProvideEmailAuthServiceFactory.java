/*
 * Produces an EmailAuthService from the API client and DeviceUtils: get() resolves both providers,
 * API first, and forwards them to the static method, which calls the module and turns a null
 * return into NullPointerException.
 */
package pro.dradedex.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import pro.dradedex.app.auth.email.EmailAuthService;
import pro.dradedex.app.data.api.DradeDexApi;
import pro.dradedex.app.util.DeviceUtils;

/**
 * Provides EmailAuthService through AuthModule.provideEmailAuthService.
 */
public final class AuthModule_ProvideEmailAuthServiceFactory implements Factory<EmailAuthService> {
  private final Provider<DradeDexApi> apiProvider;

  private final Provider<DeviceUtils> deviceUtilsProvider;

  public AuthModule_ProvideEmailAuthServiceFactory(Provider<DradeDexApi> apiProvider,
      Provider<DeviceUtils> deviceUtilsProvider) {
    this.apiProvider = apiProvider;
    this.deviceUtilsProvider = deviceUtilsProvider;
  }

  @Override
  public EmailAuthService get() {
    // Nothing is kept between calls, so each get() yields whatever the module builds from freshly
    // resolved arguments.
    return provideEmailAuthService(apiProvider.get(), deviceUtilsProvider.get());
  }

  public static AuthModule_ProvideEmailAuthServiceFactory create(Provider<DradeDexApi> apiProvider,
      Provider<DeviceUtils> deviceUtilsProvider) {
    return new AuthModule_ProvideEmailAuthServiceFactory(apiProvider, deviceUtilsProvider);
  }

  /**
   * Direct path for callers that already hold both dependencies.
   */
  public static EmailAuthService provideEmailAuthService(DradeDexApi api, DeviceUtils deviceUtils) {
    return Preconditions.checkNotNullFromProvides(AuthModule.INSTANCE.provideEmailAuthService(api, deviceUtils));
  }
}
