/*
 * Wraps SecureStorage into a LibboxSecureTokenStore: get() resolves the storage from the stored
 * provider and passes it to the static method, which calls the module and throws
 * NullPointerException on a null result.
 */
package pro.dradedex.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import pro.dradedex.app.data.local.SecureStorage;
import pro.dradedex.app.service.LibboxSecureTokenStore;

/**
 * Provides LibboxSecureTokenStore through AuthModule.provideLibboxSecureTokenStore.
 */
public final class AuthModule_ProvideLibboxSecureTokenStoreFactory implements Factory<LibboxSecureTokenStore> {
  private final Provider<SecureStorage> secureStorageProvider;

  public AuthModule_ProvideLibboxSecureTokenStoreFactory(Provider<SecureStorage> secureStorageProvider) {
    this.secureStorageProvider = secureStorageProvider;
  }

  @Override
  public LibboxSecureTokenStore get() {
    // Builds through the module on every call; no token store is kept here.
    return provideLibboxSecureTokenStore(secureStorageProvider.get());
  }

  public static AuthModule_ProvideLibboxSecureTokenStoreFactory create(Provider<SecureStorage> secureStorageProvider) {
    return new AuthModule_ProvideLibboxSecureTokenStoreFactory(secureStorageProvider);
  }

  /**
   * Usable directly by callers that already have a SecureStorage.
   */
  public static LibboxSecureTokenStore provideLibboxSecureTokenStore(SecureStorage secureStorage) {
    return Preconditions.checkNotNullFromProvides(AuthModule.INSTANCE.provideLibboxSecureTokenStore(secureStorage));
  }
}
