/*
 * Builds an AuthInterceptor from SecureStorage and DeviceIdentity: get() resolves the two stored
 * providers, storage first, and passes them to the static method, which calls the module and
 * throws NullPointerException if it returns null.
 */
package pro.dradedex.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import pro.dradedex.app.data.api.AuthInterceptor;
import pro.dradedex.app.data.local.DeviceIdentity;
import pro.dradedex.app.data.local.SecureStorage;

/**
 * Provides AuthInterceptor through NetworkModule.provideAuthInterceptor.
 */
public final class NetworkModule_ProvideAuthInterceptorFactory implements Factory<AuthInterceptor> {
  private final Provider<SecureStorage> secureStorageProvider;

  /**
   * Held as a provider so the identity is fetched only when get() runs, not at construction.
   */
  private final Provider<DeviceIdentity> deviceIdentityProvider;

  public NetworkModule_ProvideAuthInterceptorFactory(Provider<SecureStorage> secureStorageProvider,
      Provider<DeviceIdentity> deviceIdentityProvider) {
    this.secureStorageProvider = secureStorageProvider;
    this.deviceIdentityProvider = deviceIdentityProvider;
  }

  @Override
  public AuthInterceptor get() {
    // Every call resolves both providers again and builds through the module; nothing is cached in
    // this class.
    return provideAuthInterceptor(secureStorageProvider.get(), deviceIdentityProvider.get());
  }

  public static NetworkModule_ProvideAuthInterceptorFactory create(Provider<SecureStorage> secureStorageProvider,
      Provider<DeviceIdentity> deviceIdentityProvider) {
    return new NetworkModule_ProvideAuthInterceptorFactory(secureStorageProvider, deviceIdentityProvider);
  }

  /**
   * Callable without a factory object when both dependencies are already at hand.
   */
  public static AuthInterceptor provideAuthInterceptor(SecureStorage secureStorage, DeviceIdentity deviceIdentity) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideAuthInterceptor(secureStorage, deviceIdentity));
  }
}
