/*
 * Builds HomeViewModel instances from six injected dependencies. The constructor only stores
 * providers and fetches nothing. When get() runs, it asks every provider once and hands the
 * results to newInstance, the one place that calls the view model constructor. create() is the
 * static way to build the factory itself from the same six providers.
 */
package pro.dradedex.app.ui.home;

import dagger.internal.Factory;
import dagger.internal.Provider;

import pro.dradedex.app.data.local.SecureStorage;
import pro.dradedex.app.domain.repository.AuthRepository;
import pro.dradedex.app.domain.repository.DashboardRepository;
import pro.dradedex.app.domain.repository.ServerRepository;
import pro.dradedex.app.domain.repository.SubscriptionRepository;
import pro.dradedex.app.service.VpnConnectionManager;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  /**
   * Each field holds a provider rather than the dependency, so the value is resolved anew for
   * every view model request.
   */
  private final Provider<ServerRepository> serverRepositoryProvider;

  private final Provider<VpnConnectionManager> vpnConnectionManagerProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<SubscriptionRepository> subscriptionRepositoryProvider;

  private final Provider<DashboardRepository> dashboardRepositoryProvider;

  private final Provider<SecureStorage> secureStorageProvider;

  public HomeViewModel_Factory(Provider<ServerRepository> serverRepositoryProvider,
      Provider<VpnConnectionManager> vpnConnectionManagerProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<SubscriptionRepository> subscriptionRepositoryProvider,
      Provider<DashboardRepository> dashboardRepositoryProvider,
      Provider<SecureStorage> secureStorageProvider) {
    this.serverRepositoryProvider = serverRepositoryProvider;
    this.vpnConnectionManagerProvider = vpnConnectionManagerProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.subscriptionRepositoryProvider = subscriptionRepositoryProvider;
    this.dashboardRepositoryProvider = dashboardRepositoryProvider;
    this.secureStorageProvider = secureStorageProvider;
  }

  /**
   * Java evaluates the arguments left to right, so the providers are called in field order, server
   * repository first and secure storage last. A provider that throws stops the remaining calls,
   * and no view model is built. Each successful call creates a new HomeViewModel.
   */
  @Override
  public HomeViewModel get() {
    return newInstance(serverRepositoryProvider.get(), vpnConnectionManagerProvider.get(), authRepositoryProvider.get(), subscriptionRepositoryProvider.get(), dashboardRepositoryProvider.get(), secureStorageProvider.get());
  }

  public static HomeViewModel_Factory create(
      Provider<ServerRepository> serverRepositoryProvider,
      Provider<VpnConnectionManager> vpnConnectionManagerProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<SubscriptionRepository> subscriptionRepositoryProvider,
      Provider<DashboardRepository> dashboardRepositoryProvider,
      Provider<SecureStorage> secureStorageProvider) {
    return new HomeViewModel_Factory(serverRepositoryProvider, vpnConnectionManagerProvider, authRepositoryProvider, subscriptionRepositoryProvider, dashboardRepositoryProvider, secureStorageProvider);
  }

  /**
   * Argument order must match the HomeViewModel constructor. All six parameter types differ, so a
   * swapped pair fails to compile instead of passing the wrong object.
   */
  public static HomeViewModel newInstance(ServerRepository serverRepository,
      VpnConnectionManager vpnConnectionManager, AuthRepository authRepository,
      SubscriptionRepository subscriptionRepository, DashboardRepository dashboardRepository,
      SecureStorage secureStorage) {
    return new HomeViewModel(serverRepository, vpnConnectionManager, authRepository, subscriptionRepository, dashboardRepository, secureStorage);
  }
}
