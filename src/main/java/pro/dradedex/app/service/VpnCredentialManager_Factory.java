/*
 * Supplies VpnCredentialManager instances to Dagger. get() reads each of the four stored providers
 * once and passes the values through newInstance to the constructor, in the order secure storage,
 * device identity, auth repository, IO dispatcher. Each get() creates a new manager, and the
 * factory itself can be reused.
 */
package pro.dradedex.app.service;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

import pro.dradedex.app.data.local.DeviceIdentity;
import pro.dradedex.app.data.local.SecureStorage;
import pro.dradedex.app.domain.repository.AuthRepository;

public final class VpnCredentialManager_Factory implements Factory<VpnCredentialManager> {
  private final Provider<SecureStorage> secureStorageProvider;

  private final Provider<DeviceIdentity> deviceIdentityProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  /**
   * The CoroutineDispatcher arrives as a plain injected value; which dispatcher it is comes from
   * the binding behind this provider, not from this class.
   */
  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public VpnCredentialManager_Factory(Provider<SecureStorage> secureStorageProvider,
      Provider<DeviceIdentity> deviceIdentityProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.secureStorageProvider = secureStorageProvider;
    this.deviceIdentityProvider = deviceIdentityProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public VpnCredentialManager get() {
    // Providers are resolved only at this point, so a failing provider surfaces as an exception
    // from get() and no manager is built.
    return newInstance(secureStorageProvider.get(), deviceIdentityProvider.get(), authRepositoryProvider.get(), ioDispatcherProvider.get());
  }

  public static VpnCredentialManager_Factory create(
      Provider<SecureStorage> secureStorageProvider,
      Provider<DeviceIdentity> deviceIdentityProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new VpnCredentialManager_Factory(secureStorageProvider, deviceIdentityProvider, authRepositoryProvider, ioDispatcherProvider);
  }

  public static VpnCredentialManager newInstance(SecureStorage secureStorage,
      DeviceIdentity deviceIdentity, AuthRepository authRepository,
      CoroutineDispatcher ioDispatcher) {
    return new VpnCredentialManager(secureStorage, deviceIdentity, authRepository, ioDispatcher);
  }
}
