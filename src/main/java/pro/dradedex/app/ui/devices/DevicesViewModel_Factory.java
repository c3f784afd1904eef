/*
 * Builds DevicesViewModel instances for the dependency container. The constructor stores two
 * providers. get() pulls one DeviceRepository and one DeviceIdentity from them and passes both to
 * newInstance, which calls the view model constructor.
 */
package pro.dradedex.app.ui.devices;

import dagger.internal.Factory;
import dagger.internal.Provider;

import pro.dradedex.app.data.local.DeviceIdentity;
import pro.dradedex.app.domain.repository.DeviceRepository;

public final class DevicesViewModel_Factory implements Factory<DevicesViewModel> {
  private final Provider<DeviceRepository> deviceRepositoryProvider;

  private final Provider<DeviceIdentity> deviceIdentityProvider;

  public DevicesViewModel_Factory(Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<DeviceIdentity> deviceIdentityProvider) {
    this.deviceRepositoryProvider = deviceRepositoryProvider;
    this.deviceIdentityProvider = deviceIdentityProvider;
  }

  /**
   * The providers are asked at each request, not at construction. Java evaluates the arguments
   * left to right, so the repository is fetched before the identity. Each call returns a new view
   * model.
   */
  @Override
  public DevicesViewModel get() {
    return newInstance(deviceRepositoryProvider.get(), deviceIdentityProvider.get());
  }

  public static DevicesViewModel_Factory create(
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<DeviceIdentity> deviceIdentityProvider) {
    return new DevicesViewModel_Factory(deviceRepositoryProvider, deviceIdentityProvider);
  }

  /**
   * Takes ready dependencies instead of providers, so code that already holds the objects can
   * build the view model directly.
   */
  public static DevicesViewModel newInstance(DeviceRepository deviceRepository,
      DeviceIdentity deviceIdentity) {
    return new DevicesViewModel(deviceRepository, deviceIdentity);
  }
}
