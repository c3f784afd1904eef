/*
 * Builds a FailoverInterceptor from SecureStorage and ApiDomainPool. The constructor stores both
 * providers; get() resolves them, storage first, and forwards them to the static method, which
 * calls the module and throws NullPointerException on a null return.
 */
package pro.dradedex.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import pro.dradedex.app.api.ApiDomainPool;
import pro.dradedex.app.data.api.FailoverInterceptor;
import pro.dradedex.app.data.local.SecureStorage;

/**
 * Provides FailoverInterceptor through NetworkModule.provideFailoverInterceptor.
 */
public final class NetworkModule_ProvideFailoverInterceptorFactory implements Factory<FailoverInterceptor> {
  private final Provider<SecureStorage> secureStorageProvider;

  /**
   * Kept as a provider, so the domain pool is resolved only inside get().
   */
  private final Provider<ApiDomainPool> apiDomainPoolProvider;

  public NetworkModule_ProvideFailoverInterceptorFactory(Provider<SecureStorage> secureStorageProvider,
      Provider<ApiDomainPool> apiDomainPoolProvider) {
    this.secureStorageProvider = secureStorageProvider;
    this.apiDomainPoolProvider = apiDomainPoolProvider;
  }

  @Override
  public FailoverInterceptor get() {
    // No caching: every call resolves both dependencies and builds through the module again.
    return provideFailoverInterceptor(secureStorageProvider.get(), apiDomainPoolProvider.get());
  }

  public static NetworkModule_ProvideFailoverInterceptorFactory create(Provider<SecureStorage> secureStorageProvider,
      Provider<ApiDomainPool> apiDomainPoolProvider) {
    return new NetworkModule_ProvideFailoverInterceptorFactory(secureStorageProvider, apiDomainPoolProvider);
  }

  /**
   * Static form taking already-resolved storage and domain pool in module-parameter order.
   */
  public static FailoverInterceptor provideFailoverInterceptor(SecureStorage secureStorage, ApiDomainPool apiDomainPool) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideFailoverInterceptor(secureStorage, apiDomainPool));
  }
}
