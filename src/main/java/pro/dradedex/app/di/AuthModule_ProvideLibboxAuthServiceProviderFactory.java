/*
 * Creates a LibboxAuthServiceProvider from the libbox secure token store, SecureStorage and
 * DeviceIdentity. Three providers are stored at construction and resolved only inside get(), which
 * passes the results to the static method; that method calls the module and throws
 * NullPointerException if it gets null.
 */
package pro.dradedex.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import pro.dradedex.app.data.local.DeviceIdentity;
import pro.dradedex.app.data.local.SecureStorage;
import pro.dradedex.app.service.LibboxAuthServiceProvider;
import pro.dradedex.app.service.LibboxSecureTokenStore;

/**
 * Provides LibboxAuthServiceProvider through AuthModule.provideLibboxAuthServiceProvider.
 */
public final class AuthModule_ProvideLibboxAuthServiceProviderFactory implements Factory<LibboxAuthServiceProvider> {
  /**
   * Resolved first on each get(), before storage and device identity, since Java evaluates
   * arguments left to right.
   */
  private final Provider<LibboxSecureTokenStore> secureTokenStoreProvider;

  private final Provider<SecureStorage> secureStorageProvider;

  private final Provider<DeviceIdentity> deviceIdentityProvider;

  public AuthModule_ProvideLibboxAuthServiceProviderFactory(Provider<LibboxSecureTokenStore> secureTokenStoreProvider,
      Provider<SecureStorage> secureStorageProvider,
      Provider<DeviceIdentity> deviceIdentityProvider) {
    this.secureTokenStoreProvider = secureTokenStoreProvider;
    this.secureStorageProvider = secureStorageProvider;
    this.deviceIdentityProvider = deviceIdentityProvider;
  }

  @Override
  public LibboxAuthServiceProvider get() {
    // Every call resolves all three providers and asks the module anew; this class holds no
    // instance.
    return provideLibboxAuthServiceProvider(secureTokenStoreProvider.get(), secureStorageProvider.get(), deviceIdentityProvider.get());
  }

  public static AuthModule_ProvideLibboxAuthServiceProviderFactory create(Provider<LibboxSecureTokenStore> secureTokenStoreProvider,
      Provider<SecureStorage> secureStorageProvider,
      Provider<DeviceIdentity> deviceIdentityProvider) {
    return new AuthModule_ProvideLibboxAuthServiceProviderFactory(secureTokenStoreProvider, secureStorageProvider, deviceIdentityProvider);
  }

  /**
   * Entry point for callers that already hold the three dependencies, with no factory object
   * needed.
   */
  public static LibboxAuthServiceProvider provideLibboxAuthServiceProvider(LibboxSecureTokenStore secureTokenStore, SecureStorage secureStorage, DeviceIdentity deviceIdentity) {
    return Preconditions.checkNotNullFromProvides(AuthModule.INSTANCE.provideLibboxAuthServiceProvider(secureTokenStore, secureStorage, deviceIdentity));
  }
}
