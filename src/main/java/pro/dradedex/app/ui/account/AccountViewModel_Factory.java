/*
 * Creates AccountViewModel objects for Dagger from four repository providers: auth, subscription,
 * dashboard and device. create or the constructor records the providers, and get() resolves all
 * four in that order. The values pass through newInstance to the AccountViewModel constructor,
 * giving a new view model on every call. The factory holds no view model itself, so the same
 * factory can serve any number of get() calls.
 */
package pro.dradedex.app.ui.account;

import dagger.internal.Factory;
import dagger.internal.Provider;

import pro.dradedex.app.domain.repository.AuthRepository;
import pro.dradedex.app.domain.repository.DashboardRepository;
import pro.dradedex.app.domain.repository.DeviceRepository;
import pro.dradedex.app.domain.repository.SubscriptionRepository;

public final class AccountViewModel_Factory implements Factory<AccountViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<SubscriptionRepository> subscriptionRepositoryProvider;

  private final Provider<DashboardRepository> dashboardRepositoryProvider;

  private final Provider<DeviceRepository> deviceRepositoryProvider;

  public AccountViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<SubscriptionRepository> subscriptionRepositoryProvider,
      Provider<DashboardRepository> dashboardRepositoryProvider,
      Provider<DeviceRepository> deviceRepositoryProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.subscriptionRepositoryProvider = subscriptionRepositoryProvider;
    this.dashboardRepositoryProvider = dashboardRepositoryProvider;
    this.deviceRepositoryProvider = deviceRepositoryProvider;
  }

  @Override
  public AccountViewModel get() {
    // Every call asks each repository provider again, so two view models share a repository only
    // if that repository is bound as a shared instance.
    return newInstance(authRepositoryProvider.get(), subscriptionRepositoryProvider.get(), dashboardRepositoryProvider.get(), deviceRepositoryProvider.get());
  }

  public static AccountViewModel_Factory create(
      Provider<AuthRepository> authRepositoryProvider,
      Provider<SubscriptionRepository> subscriptionRepositoryProvider,
      Provider<DashboardRepository> dashboardRepositoryProvider,
      Provider<DeviceRepository> deviceRepositoryProvider) {
    return new AccountViewModel_Factory(authRepositoryProvider, subscriptionRepositoryProvider, dashboardRepositoryProvider, deviceRepositoryProvider);
  }

  /**
   * Builds the view model from repositories that are already resolved, bypassing the providers.
   * The parameter order mirrors the AccountViewModel constructor.
   */
  public static AccountViewModel newInstance(AuthRepository authRepository,
      SubscriptionRepository subscriptionRepository, DashboardRepository dashboardRepository,
      DeviceRepository deviceRepository) {
    return new AccountViewModel(authRepository, subscriptionRepository, dashboardRepository, deviceRepository);
  }
}
