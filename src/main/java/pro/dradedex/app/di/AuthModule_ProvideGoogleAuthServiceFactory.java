/*
 * Builds a GoogleAuthService from four dependencies: Context, the API client, SecureStorage and
 * DeviceUtils. The constructor stores one provider for each; get() resolves all four and forwards
 * them to the static method, which calls the module and throws NullPointerException on a null
 * result.
 */
package pro.dradedex.app.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import pro.dradedex.app.auth.google.GoogleAuthService;
import pro.dradedex.app.data.api.DradeDexApi;
import pro.dradedex.app.data.local.SecureStorage;
import pro.dradedex.app.util.DeviceUtils;

/**
 * Provides GoogleAuthService through AuthModule.provideGoogleAuthService.
 */
public final class AuthModule_ProvideGoogleAuthServiceFactory implements Factory<GoogleAuthService> {
  /**
   * The provider stays unresolved here; the context is fetched only when get() runs.
   */
  private final Provider<Context> contextProvider;

  private final Provider<DradeDexApi> apiProvider;

  private final Provider<SecureStorage> secureStorageProvider;

  private final Provider<DeviceUtils> deviceUtilsProvider;

  public AuthModule_ProvideGoogleAuthServiceFactory(Provider<Context> contextProvider,
      Provider<DradeDexApi> apiProvider,
      Provider<SecureStorage> secureStorageProvider,
      Provider<DeviceUtils> deviceUtilsProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.secureStorageProvider = secureStorageProvider;
    this.deviceUtilsProvider = deviceUtilsProvider;
  }

  @Override
  public GoogleAuthService get() {
    // Resolves context, API, storage and DeviceUtils in that order on every call, building through
    // the module each time with no caching.
    return provideGoogleAuthService(contextProvider.get(), apiProvider.get(), secureStorageProvider.get(), deviceUtilsProvider.get());
  }

  public static AuthModule_ProvideGoogleAuthServiceFactory create(Provider<Context> contextProvider,
      Provider<DradeDexApi> apiProvider,
      Provider<SecureStorage> secureStorageProvider,
      Provider<DeviceUtils> deviceUtilsProvider) {
    return new AuthModule_ProvideGoogleAuthServiceFactory(contextProvider, apiProvider, secureStorageProvider, deviceUtilsProvider);
  }

  /**
   * Static form taking already-built dependencies in the same order as the module method's
   * parameters.
   */
  public static GoogleAuthService provideGoogleAuthService(Context context, DradeDexApi api, SecureStorage secureStorage, DeviceUtils deviceUtils) {
    return Preconditions.checkNotNullFromProvides(AuthModule.INSTANCE.provideGoogleAuthService(context, api, secureStorage, deviceUtils));
  }
}
